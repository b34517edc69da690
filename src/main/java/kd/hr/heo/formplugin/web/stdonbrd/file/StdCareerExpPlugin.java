/*
 * Shows an enrollment's career experience records as cards built at runtime, and lets each card be
 * edited or deleted through clickable labels. The enrollment id comes from the "selectedRowIds"
 * show parameter and stays 0 when it can't be read. generateView builds the card panel, which
 * loadCustomControlMetas puts under "cardpanel" and freshFormView later replaces under the same
 * key. Labels wired in onGetControl send clicks to openEdit, which embeds the update form in the
 * parent's "carrerexppanelap" container, or to deleteData. deleteData stores the record id in this
 * page's cache under "careerId" for confirmCallBack. Both confirmCallBack and closedCallBack
 * finish by calling freshFormView.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.io.IOException;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.business.view.CareerExperienceView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class StdCareerExpPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(StdCareerExpPlugin.class);
    /**
     * Action id given to the CloseCallBack of the editor opened in openEdit.
     */
    private final String FRESH_WORK = "freshwork";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取入职信息的id
        Long enrollId = 0L;
        // If the parameter can't be read, the error is logged and enrollId stays 0, so the query
        // below then matches only records whose person is 0.
        try {
            String idStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds");
            enrollId = (Long) HRJSONUtils.cast(idStr, Long.class);
        } catch (IOException e1) {
            logger.error(e1);
        }

        // The status comes from the parent page's cache; any value other than VIEW, including
        // null, keeps the panels visible.
        String pageStatus = (String) new PageCache(this.getView().getParentView().getPageId()).get("pagestatus");
        // 当父页面已保存或者已生效，则无法进行删除和修改，则隐藏删除按钮
        if (HRStringUtils.equals(pageStatus, OperationStatus.VIEW.toString())) {
            HRBaseServiceHelper careerServiceHelper = new HRBaseServiceHelper("heo_stdcareerexp_update");
            QFilter personFilter = new QFilter("person", "=", enrollId);
            DynamicObject[] careerObjects = careerServiceHelper.queryOriginalArray("id", new QFilter[]{personFilter});

            // 隐藏删除按钮
            for (int i = 0; i < careerObjects.length; i++) {
                // In VIEW status the links panel "oppanel<id>" of each card is hidden.
                this.getView().setVisible(Boolean.FALSE, new String[]{"oppanel" + careerObjects[i].getLong("id")});
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        // Any key containing "lbl" gets a new Label bound to this view, with this plugin as its
        // click listener, so those clicks reach click().
        if (controlKey.contains("lbl")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 自定义控件数据初始化
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The id is read from the show parameter given as the event source, because the view isn't
        // bound yet at this point.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // 获取入职信息的id
        Long enrollId = 0L;
        try {
            String idStr = (String) formShowParameter.getCustomParam("selectedRowIds");
            enrollId = (Long) HRJSONUtils.cast(idStr, Long.class);
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }
        FlexPanelAp panelAp = generateView(enrollId);
        Map<String, Object> collabTypeMap = new HashMap<>();
        // Only the items of the generated panel are sent, under the id "cardpanel", so they fill
        // that container on the form.
        collabTypeMap.put("id", "cardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }


    /**
     * 监听单击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // Keys are split around "lbl": "deletelbl1001" gives action "delete" and id "1001", and
        // "editlbl1001" opens the editor for record 1001. Any other prefix matches no case and
        // does nothing.
        String[] strs = clkKey.split("lbl");

        String clkLabel = strs[0];
        String carrerId = strs[1];

        switch (clkLabel) {
            case "delete":
                deleteData(carrerId);
                break;
            case "edit":
                openEdit(carrerId);
                break;
        }
    }

    /**
     * 子页面关闭后刷新数据
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Any dialog or form that was opened with this plugin as its close target causes the cards
        // to be rebuilt when it closes.
        freshFormView();
    }

    /**
     * 删除确认弹出
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();

        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();

        // Only an OK on the "delete" confirmation removes the record, and the refresh below runs
        // for every answer.
        if (result == MessageBoxResult.OK.getValue() && "delete".equals(actionId)) {
            // Reads back the id that deleteData stored as text under "careerId".
            long carrerFId = Long.parseLong(pageCache.get("careerId"));
            CareerExperienceServiceHelper.deleteOneData(carrerFId);
        }

        freshFormView();
    }

    /**
     * 初始化表单卡片组数据
     *
     * @param enrollFid 入职信息id
     * @return 卡片组面板
     */
    private FlexPanelAp generateView(long enrollFid) {
        DynamicObject[] objects = CareerExperienceServiceHelper.getAllDataByEnrollId(enrollFid);
        // hasEnrolled is true when the audit status is "A" or "G", or when no enrollment record is
        // found. The cards receive its negation, !hasEnrolled.
        boolean hasEnrolled = false;

        DynamicObject enrollObject = StdOnbrdServiceHelper.getOriginalDataById(enrollFid, "auditstatus");
        if (enrollObject != null) {
            String auditStatus = enrollObject.getString("auditstatus");
            if (HRStringUtils.equals("A", auditStatus) || HRStringUtils.equals("G", auditStatus)) {
                hasEnrolled = true;
            }
        } else {
            hasEnrolled = true;
        }

        CareerExperienceView projectExperienceView = new CareerExperienceView();
        FlexPanelAp allCardsPanel = projectExperienceView.cardsPanel();

        for (int i = 0; i < objects.length; i++) {
            // Each card is keyed by its record id as text, which is the id used for the "oppanel"
            // keys and split out of label keys.
            FlexPanelAp cardPanelAp = projectExperienceView.buildCard(objects[i].getLong("id") + "", objects[i], !hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);

            // The last card's divider is set to white: with three records, i = 2 gives lastCard =
            // 3, which equals the length. The card is expected to hold its bottom panel at item 1,
            // with the line panel as that panel's first item.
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
     * 删除数据
     */
    private void deleteData(String carrerId) {
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "StdCareerExpPlugin_0",
                        "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete", this));

        PageCache pageCache = new PageCache(this.getView().getPageId());
        // The id waits in this page's cache until the user answers the confirm box with callback
        // id "delete".
        pageCache.put("careerId", carrerId);
    }

    /**
     * 打开编辑页面
     */
    private void openEdit(String fid) {
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The update form opens inside the parent's "carrerexppanelap" container, on the primary
        // key of the clicked record.
        showParameter.getOpenStyle().setTargetKey("carrerexppanelap");
        showParameter.setFormId("heo_stdcareerexp_update");
        showParameter.setPkId(fid);
        // The close callback names PreoebpFilePlugin with action FRESH_WORK, so that plugin gets
        // the close event.
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_WORK));
        parentView.showForm(showParameter);

        String pageId = showParameter.getPageId();
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        // The embedded editor's page id is stored in the parent page's cache under "workPageId",
        // separate from this page's "careerId" entry.
        pageCache.put("workPageId", pageId);
        parentView.showForm(showParameter);
        // While the editor is open, the parent hides its edit button and shows cancel and save.
        // sendFormAction then sends those parent changes with this view's response.
        this.getView().getParentView().setVisible(Boolean.FALSE, new String[]{"bar_editwork"});
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{"bar_canwork"});
        this.getView().getParentView().setVisible(Boolean.TRUE, new String[]{"bar_savework"});
        this.getView().sendFormAction(parentView);
    }

    /**
     * 刷新数据
     */
    private void freshFormView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取入职信息的id
        Long enrollId = 0L;
        try {
            String idStr = (String) formShowParameter.getCustomParam("selectedRowIds");
            enrollId = (Long) HRJSONUtils.cast(idStr, Long.class);

            // With no career records left, the parent's container shows the empty page. Otherwise
            // the panel is generated again and swapped in under "cardpanel".
            if (!CareerExperienceServiceHelper.isExists(enrollId)) {  // 判断是否还有剩余数据  没有则返回一张空页面
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_stdnullpage",
                        "carrerexppanelap", enrollId);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            } else { // 刷新列表数据
                FlexPanelAp cardPanel = generateView(enrollId);
                cardPanel.setKey("cardpanel");
                this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
            }
        } catch (IOException e1) {
            // If the id can't be read, neither branch runs and the cards stay as they were.
            logger.error(e1.getMessage());
        }
    }

}
