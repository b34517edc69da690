/*
 * Shows an enrollment's professional qualifications as a panel of cards with edit and delete
 * labels. At load, loadCustomControlMetas builds the cards for the enrollment id in the
 * selectedRowIds parameter. onGetControl turns each label key containing "lbl" into a Label wired
 * to click, which splits the key into an action and a record id. Delete keeps the id in this
 * page's cache until confirmCallBack removes the record and logs it, while edit opens the update
 * form inside the parent view. After a confirm answer or a closed child form, freshFormView
 * rebuilds the cards or shows an empty page.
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.file.dataservice.PositionQualServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.PositionQualificationView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 * @Desc 职业资格信息展示页
 */
public class PositionQualificationPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(PositionQualificationPlugin.class);

    private final String FRESH_QUAL = "freshqual";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Any key containing "lbl" matches, which is how clicks on the card labels built at run
        // time reach click.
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
        Long enrollId = 0L;
        try {
            // selectedRowIds holds the enrollment id as JSON text; on IOException the error is
            // logged and the cards are built for id 0.
            enrollId = HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"),
                    Long.class);
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }
        FlexPanelAp panelAp = generateView(enrollId);
        Map<String, Object> collabTypeMap = new HashMap<>();
        // The map supplies the child items of the "dycardpanel" container at load time;
        // freshFormView later replaces the control under the same key.
        collabTypeMap.put("id", "dycardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // A key such as "editlbl123" splits into "edit" and "123", so the text before "lbl" picks
        // the action and the text after it is the record id; a key ending in "lbl" yields one
        // element and strs[1] throws.
        String[] strs = clkKey.split("lbl");
        String clkLabel = strs[0];
        String carrerId = strs[1];
        switch (clkLabel) {
            case "delete":
                deleteData(carrerId);
                break;
            // 表单弹窗
            case "edit":
                openEdit(carrerId);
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

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Deletion needs result value 6 on the "delete" callback; any other answer still reaches
        // the refresh at the end.
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (result == 6 && "delete".equals(actionId)) {
            // deleteData stored this id when it showed the confirmation; a missing entry makes
            // parseLong throw.
            long carrerFId = Long.parseLong(pageCache.get("qualId"));
            PositionQualServiceHelper.deleteOneData(carrerFId);
            Long enrollId = 0L;
            try {
                enrollId = HRJSONUtils.cast((String) getView()
                        .getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
            } catch (IOException e1) {
                logger.error(e1.getMessage());
            }
            String userId = RequestContext.get().getUserId();
            // The log entry records the section name, the enrollment id and the current user id
            // parsed from its string form.
            PreOEOPLogServiceHelper.savePerOEOLog("2",
                    ResManager.loadKDString("职业资格", "PositionQualificationPlugin_1",
                            "hr-heo-formplugin", new Object[0]), enrollId, Long.valueOf(userId));
        }
        freshFormView();
    }

    private FlexPanelAp generateView(Long enrollId) {
        DynamicObject[] objects = PositionQualServiceHelper.getAllDataByEnrollId(enrollId);
        boolean hasEnrolled = false;
        // The enrollment must exist, since the lookup result is dereferenced directly.
        String enrollStatus =
            PrepareEnrollServiceHelper.getDataById(enrollId, "enrollstatus").getString("enrollstatus");
        // Any enrollstatus but "1" makes the cards read-only. That flag is passed to every card.
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        PositionQualificationView positionQualificationView = new PositionQualificationView();
        FlexPanelAp allCardsPanel = positionQualificationView.cardsPanel();
        for (int i = 0; i < objects.length; i++) {
            FlexPanelAp cardPanelAp = positionQualificationView.buildCard(objects[i].getLong("id") + "", objects[i],
                    hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
        }
        return allCardsPanel;
    }

    private void deleteData(String carrerId) {
        this.getView().showConfirm(
            ResManager.loadKDString("确认删除当前记录？", "PositionQualificationPlugin_0",
                "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete", this));
        PageCache pageCache = new PageCache(getView().getPageId());
        // The id is cached under "qualId" because the user's answer arrives later in
        // confirmCallBack, which reads it back from this page's cache.
        pageCache.put("qualId", carrerId);
    }

    /**
     * 打开职业资格的编辑面板
     *
     * @param fid 主表ID
     */
    private void openEdit(String fid) {
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        // The update form is embedded in the parent view's "qualpanel" container and receives the
        // record id as its "id" parameter.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("qualpanel");
        showParameter.setFormId("heo_preocpqual_update");
        showParameter.setCustomParam("id", fid);
        // The close callback names PreoebpFilePlugin with action id freshqual, so the update
        // form's closing is reported to that plugin.
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin",
                FRESH_QUAL));
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        // This cache belongs to the parent page, so its "qualId" entry holds the update form's
        // page id and leaves the record id that deleteData keeps in this page's cache untouched.
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("qualId", pageId);
        parentView.showForm(showParameter);

        // While the update form is open, the parent toolbar swaps its add button for cancel and
        // save; sendFormAction sends the parent view's pending actions along with this view's.
        this.getView().getParentView().setVisible(Boolean.FALSE, "bar_addqual");
        this.getView().getParentView().setVisible(Boolean.TRUE, "bar_cancerqual", "bar_savequal");
        this.getView().sendFormAction(parentView);
    }

    private void freshFormView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = 0L;
        try {
            enrollId = HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
            // With no records left, the empty page replaces the cards inside "qualpanel";
            // otherwise the cards are rebuilt.
            if (ObjectUtils.isEmpty(PositionQualServiceHelper.getAllDataByEnrollId(enrollId))) {
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage",
                    "qualpanel", enrollId);
                IFormView parentView = getView().getParentView();
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            } else {
                FlexPanelAp cardPanel = generateView(enrollId);
                // updateControlMetadata finds the control by this key, so it must match the
                // "dycardpanel" container filled at load.
                cardPanel.setKey("dycardpanel");
                this.getView().updateControlMetadata(cardPanel.getKey(),
                    cardPanel.createControl());
            }
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }
    }
}
