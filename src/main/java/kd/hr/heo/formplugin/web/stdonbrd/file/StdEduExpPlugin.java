/*
 * Shows an enrolling person's education records as cards in the "educardpanel" custom panel, and
 * handles the edit and delete links on each card. The person id comes from the "person" custom
 * parameter. loadCustomControlMetas builds the first set of cards through generateView, and
 * freshFormView rebuilds them after any change. onGetControl turns every key containing "lbl" into
 * a clickable label, and click splits that key into an action and a record id. Delete asks for
 * confirmation first, keeping the id in the page cache until confirmCallBack runs. Edit opens the
 * update form inside the parent page and switches the parent's buttons.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.business.view.EducationExpView;
import kd.hr.heo.formplugin.web.file.CareerExperiencePlugin;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class StdEduExpPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(CareerExperiencePlugin.class);
    /**
     * Callback action id passed in the edit form's close callback.
     */
    private static final String FRESH_EDUCATION = "fresheducation";
    /**
     * Keys of buttons on the parent view: openEdit hides the add button and shows the save and
     * close buttons.
     */
    private static final String BTN_EDUADD = "btneduadd";
    private static final String BTN_EDUSAVE = "btnedusave";
    private static final String BTN_EDUCLOSE = "btneduclose";

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // The same "person" parameter is read again in loadCustomControlMetas and freshFormView,
        // so all three work on one person.
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        // Edit panels are hidden only when the parent page caches a "pagestatus" equal to VIEW;
        // each record's links panel key is "oppanel" followed by its id.
        if (HRStringUtils.equals(new PageCache(getView().getParentView().getPageId()).get("pagestatus"), OperationStatus.VIEW.toString())) {
            // One query returns every record id for the person. Hiding the panel "oppanel" + id
            // removes that card's edit and delete links.
            HRBaseServiceHelper eduServiceHelper = new HRBaseServiceHelper("heo_stdeduexp_update");
            QFilter personFilter = new QFilter("person", "=", enrollId);
            DynamicObject[] eduObjects = eduServiceHelper.queryOriginalArray("id", new QFilter[]{personFilter});
            for (int i = 0; i < eduObjects.length; i++) {
                getView().setVisible(Boolean.FALSE, new String[]{("oppanel" + eduObjects[i].getLong("id"))});
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        super.onGetControl(e);
        // Any key containing "lbl", such as "editlbl123", becomes a Label whose click listener is
        // this plugin, so its clicks reach click().
        if (e.getKey().contains("lbl")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {

        super.loadCustomControlMetas(e);
        // The event source is the show parameter of the form being built, so the person id is read
        // from it, not from getView().
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        FlexPanelAp panelAp = this.generateView(enrollId);
        // Replaces the items of the designed panel "educardpanel" with the generated cards;
        // freshFormView later updates metadata under the same key.
        Map<String, Object> collabTypeMap = new HashMap<>();
        collabTypeMap.put("id", "educardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // Keys take the form action + "lbl" + record id, so "deletelbl456" splits into "delete"
        // and "456"; any other action is ignored.
        String[] strs = clkKey.split("lbl");
        String clkLabel = strs[0];
        String eduExpId = strs[1];
        switch (clkLabel) {
            case "delete":
                this.deleteData(eduExpId);
                break;
            case "edit":
                this.openEdit(eduExpId);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // Any child form closing with a callback to this plugin triggers a full card rebuild.
        this.freshFormView();
    }

    /**
     * Cards are editable only while the person has not enrolled. That holds when the audit status
     * is neither "A" nor "G" and an enrollment record exists. If the record is missing,
     * hasEnrolled becomes true and every card is read-only. With no education records the loop
     * never runs and an empty panel is returned.
     */
    private FlexPanelAp generateView(long enrollFid) {

        DynamicObject[] objects = QueryEducationData.getAllDataOrderByStartDate(enrollFid);
        EducationExpView eduView = new EducationExpView();
        boolean hasEnrolled = false;
        DynamicObject preEnrollObject = StdOnbrdServiceHelper.getOriginalDataById(enrollFid, "auditstatus");
        if (preEnrollObject != null) {
            String auditStatus = preEnrollObject.getString("auditstatus");
            if (HRStringUtils.equals("A", auditStatus) || HRStringUtils.equals("G", auditStatus)) {
                hasEnrolled = true;
            }
        } else {
            hasEnrolled = true;
        }

        FlexPanelAp allCardsPanel = eduView.cardsPanel();
        for (int i = 0; i < objects.length; i++) {
            FlexPanelAp cardPanelAp = eduView.buildCard(objects[i].getLong("id") + "", objects[i], !hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
            // For the final card, item 1 is the bottom panel and its item 0 is the separator line,
            // which is set to white. With three records this happens only when i is 2.
            int lastCard = i + 1;
            if (lastCard == objects.length) {
                FlexPanelAp bottomPanel = (FlexPanelAp) cardPanelAp.getItems().get(1);
                FlexPanelAp linePanel = (FlexPanelAp) bottomPanel.getItems().get(0);
                linePanel.setBackColor("#ffffff");
            }
        }
        return allCardsPanel;
    }

    private void deleteData(String eduExpId) {

        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "StdEduExpPlugin_0", "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("delete", this));
        // The answer comes back later in confirmCallBack, so the id waits in the page cache under
        // "eduExpId" until then.
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("eduExpId", eduExpId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only the OK answer of the OKCancel box deletes; anything else only refreshes the
        // view.
        if (result == MessageBoxResult.OK.getValue() && "delete".equals(actionId)) {
            // The id is read back from the page cache, where deleteData stored it as a string.
            long eduExpId = Long.parseLong(pageCache.get("eduExpId"));
            DynamicObject education = QueryEducationData.getDataById(eduExpId);
            // Before a highest-degree record is deleted, the flag moves to another record of the
            // same person. queryOne sorts by "gradutiondate" descending, so the latest graduate
            // gets it. If no other record exists, no record keeps the flag.
            if (education.getBoolean("ishighestdegree")) {
                HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("heo_educationexp");
                Long person = education.getLong("person");
                QFilter filter = new QFilter("id", "!=", eduExpId).and("person", "=", person);
                DynamicObject object = eduHelper.queryOne("ishighestdegree", new QFilter[]{filter}, "gradutiondate desc");
                if (object != null) {
                    object.set("ishighestdegree", true);
                    eduHelper.updateOne(object);
                }
            }
            // Deletion runs after the flag transfer, because the transfer reads the person from
            // this record.
            QueryEducationData.deleteOneData(eduExpId);
        }
        // The view refreshes after every answer, so a cancel also rebuilds the cards.
        this.freshFormView();
    }

    private void openEdit(String eduExpId) {

        // The update form opens in the parent's "educationexppanelap" container with this record's
        // pk, so it loads the existing record. Its close callback targets the named parent plugin
        // with FRESH_EDUCATION.
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("educationexppanelap");
        showParameter.setFormId("heo_stdeduexp_update");
        showParameter.setPkId(eduExpId);
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_EDUCATION));

        // The new form's page id is stored in the parent page's cache under "eduPageId".
        String pageId = showParameter.getPageId();
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("eduPageId", pageId);
        // 打开编辑页面
        parentView.showForm(showParameter);

        this.getView().getParentView().setVisible(Boolean.FALSE, new String[]{BTN_EDUADD});
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{BTN_EDUSAVE});
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{BTN_EDUCLOSE});

        // The button changes were made on the parent view, so sendFormAction pushes them to the
        // client with this response.
        this.getView().sendFormAction(parentView);
    }

    private void freshFormView() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));

        // With no records left, the container shows the "heo_stdnullpage" form instead of cards.
        // Any exception there is only logged, so the old cards stay visible. Otherwise the cards
        // are rebuilt in place under "educardpanel".
        if (!QueryEducationData.isExists(enrollId)) {
            try {
                FormShowParameter showParameter =
                    PageEmbedUtils.inContainerParameter("heo_stdnullpage", "educationexppanelap", enrollId);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            } catch (Exception e) {
                logger.error(e);
            }
        } else {
            FlexPanelAp cardPanel = this.generateView(enrollId);
            cardPanel.setKey("educardpanel");
            this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
        }
    }
}
