/*
 * Builds and maintains the list of education-experience cards for one enrollment record, shown
 * inside a container of a parent form. At load, the records are read in start-date order, and the
 * generated card panel's items are injected into the "educardpanel" container. Each label whose
 * key contains "lbl" is wired to click(), where the key text before "lbl" picks delete or edit and
 * the text after it is the record id. Delete is confirmed first: the id waits in the page cache
 * until confirmCallBack deletes the record, moves the highest-degree flag if needed, logs the
 * change and refreshes. Edit opens an update form inside the parent's container and switches the
 * parent's buttons, while refreshes either rebuild the cards or swap in an empty page once no
 * records remain.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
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
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.EducationExpView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class EducationExpPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(CareerExperiencePlugin.class);

    private static final String FRESH_EDUCATION = "fresheducation";
    private static final String BTN_EDUADD = "btneduadd";
    private static final String BTN_EDUSAVE = "btnedusave";
    private static final String BTN_EDUCLOSE = "btneduclose";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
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
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        FlexPanelAp panelAp = generateView(enrollId);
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
        String[] strs = clkKey.split("lbl");
        String clkLabel = strs[0];
        String eduExpId = strs[1];
        switch (clkLabel) {
            case "delete":
                deleteData(eduExpId);
                break;
            case "edit":
                openEdit(eduExpId);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        freshFormView();
    }

    /**
     * 初始化Panel页面
     */
    private FlexPanelAp generateView(long enrollFid) {
        DynamicObject[] objects = QueryEducationData.getAllDataOrderByStartDate(enrollFid);
        EducationExpView eduView = new EducationExpView();
        boolean hasEnrolled = false;
        DynamicObject preperson = PrepareEnrollServiceHelper.getDataById(enrollFid, "enrollstatus");
        String enrollStatus = preperson.getString("enrollstatus");
        // Any enroll status but "1" makes the cards read-only; the flag is passed to every card.
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        //设置各个card，循环塞入panelAp
        FlexPanelAp allCardsPanel = eduView.cardsPanel();
        for (int i = 0; i < objects.length; i++) {
            FlexPanelAp cardPanelAp = eduView.buildCard(objects[i].getLong("id") + "", objects[i], hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
            // Only the final card is changed: its item 1 is taken as the bottom panel, and that
            // panel's item 0 as the separator line, which is painted white so no line shows after
            // the last card. With 3 records, only i = 2 gives lastCard == 3. This relies on the
            // item layout that buildCard produces.
            int lastCard = i + 1;
            if (lastCard == objects.length) {
                FlexPanelAp bottomPanel = (FlexPanelAp) cardPanelAp.getItems().get(1);
                FlexPanelAp linePanel = (FlexPanelAp) bottomPanel.getItems().get(0);
                linePanel.setBackColor("#ffffff");
            }
        }
        return allCardsPanel;
    }

    /**
     * 删除教育经历对应的卡片及数据库对应的数据
     *
     * @param eduExpId 教育经历ID
     */
    private void deleteData(String eduExpId) {

        // Showing the dialog does not wait for an answer. The record id is put in this page's
        // cache under "eduExpId", and the delete happens later in confirmCallBack under callback
        // id "delete", which reads the id back from the same key.
        this.getView().showConfirm(
                ResManager.loadKDString("确认删除当前记录？", "EducationExpPlugin_0", "hr-heo-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("eduExpId", eduExpId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        // The delete branch runs only for result value 6 with callback id "delete". Every other
        // answer skips straight to the refresh at the end.
        if (result == 6 && "delete".equals(actionId)) {
            long eduExpId = Long.parseLong(pageCache.get("eduExpId"));
            DynamicObject education = QueryEducationData.getDataById(eduExpId);
            //删除教育经历后，根据是否是最高学历做处理
            if (education.getBoolean("ishighestdegree")) {
                HRBaseServiceHelper eduHelper = new HRBaseServiceHelper("heo_educationexp");
                Long person = education.getLong("person");
                // Runs before the delete while the record still exists. The person's other records
                // are sorted by "gradutiondate" descending, so queryOne returns the latest
                // graduation, which becomes the new highest degree. If the person has no other
                // record, nothing is promoted.
                QFilter filter = new QFilter("id", "!=", eduExpId).and("person", "=", person);
                DynamicObject object = eduHelper.queryOne("ishighestdegree", new QFilter[]{filter}, "gradutiondate desc");
                if (object != null) {
                    object.set("ishighestdegree", true);
                    eduHelper.updateOne(object);
                }
            }
            QueryEducationData.deleteOneData(eduExpId);
            // The enrollment id for the log is parsed from the "selectedRowIds" custom parameter
            // as JSON. If parsing fails, the error is logged, the id stays 0, and the log entry is
            // still written.
            Long enrollId = 0L;
            try {
                enrollId = (Long) HRJSONUtils.cast((String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            // The current user id is parsed with Long.valueOf for the log, so it must be numeric
            // text.
            String userId = RequestContext.get().getUserId();
            PreOEOPLogServiceHelper.savePerOEOLog("2", ResManager.loadKDString("教育经历", "EducationExpPlugin_1", "hr-heo-formplugin", new Object[0]), enrollId, Long.valueOf(userId));

        }
        freshFormView();
    }

    /**
     * 打开编辑教育经历界面
     *
     * @param eduExpId 教育经历ID
     */
    private void openEdit(String eduExpId) {
        // The parent view opens the update form in its "educationexppanelap" container and passes
        // the record id as "id". The close callback names another plugin class with key
        // "fresheducation", not this plugin.
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("educationexppanelap");
        showParameter.setFormId("heo_educationexp_update");
        showParameter.setCustomParam("id", eduExpId);
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_EDUCATION));
        // The embedded page's id is stored in the parent page's cache under "eduPageId", so code
        // running on the parent page can find the edit page.
        String pageId = showParameter.getPageId();
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("eduPageId", pageId);
        parentView.showForm(showParameter);
        // While editing, the parent hides its add button and shows save and close. Because these
        // changes and the showForm were made on the parent view, sendFormAction pushes that view's
        // pending actions into this response.
        this.getView().getParentView().setVisible(Boolean.FALSE, new String[]{BTN_EDUADD});
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{BTN_EDUSAVE});
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{BTN_EDUCLOSE});
        this.getView().sendFormAction(parentView);
    }

    /**
     * 刷新当前界面元数据
     */
    private void freshFormView() {
        // Reads the enrollment id from the "person" custom parameter again, then checks whether
        // any education records remain for it.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        if (ObjectUtils.isEmpty(QueryEducationData.getAllDataByEnrollId(enrollId))) {
            // 没有教育经历时，整个容器换成空页面
            try {
                // Replaces the whole parent container with "heo_nullpage". A failure is only
                // logged, and the cards are left as they were.
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage", "educationexppanelap", enrollId);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            } catch (Exception ex) {
                logger.error(ex);
            }
        } else {
            FlexPanelAp cardPanel = generateView(enrollId);
            // The key is set to "educardpanel" so updateControlMetadata replaces the same
            // container that loadCustomControlMetas filled.
            cardPanel.setKey("educardpanel");
            this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
        }
    }
}
