/*
 * Shows an enrollment's professional titles as a panel of cards with edit and delete labels.
 * loadCustomControlMetas builds the cards at load for the enrollment id in selectedRowIds.
 * onGetControl wraps every key containing "lbl" in a Label whose clicks reach click, and click
 * splits the key into an action and a record id. A delete caches the id until confirmCallBack
 * removes the record and writes a log entry, while an edit embeds the update form in the parent
 * view. freshFormView then rebuilds the cards, or shows an empty page once no title is left.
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
import kd.hr.heo.business.file.dataservice.PositionTitleServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.PositionTitleView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 *
 * @Desc 职称信息展示页
 */
public class PositionTitlePlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(PositionTitlePlugin.class);

    private final String FRESH_TITLE = "freshtitle";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Labels created on the generated cards are matched here by the "lbl" in their keys, with
        // this plugin as click listener.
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
            // If the JSON text in selectedRowIds cannot be parsed, the error is logged and the
            // cards are built for enrollment id 0.
            enrollId = HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"),
                    Long.class);
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }
        FlexPanelAp panelAp = generateView(enrollId);
        Map<String, Object> collabTypeMap = new HashMap<>();
        // These items fill the "dycardpanel" container at load; freshFormView later swaps the
        // control under the same key.
        collabTypeMap.put("id", "dycardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // For "deletelbl45" the split gives "delete" and "45", so deleteData receives "45"; a key
        // with nothing after "lbl" leaves one element and strs[1] throws.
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
        // Closing any child form rebuilds the cards so they show the current records.
        freshFormView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only result value 6 on the "delete" callback deletes; every answer, including cancel,
        // still ends in the refresh below.
        if (result == 6 && "delete".equals(actionId)) {
            // The id was placed in this page's cache by deleteData; parseLong throws if it is
            // absent.
            long carrerFId = Long.parseLong(pageCache.get("titleId"));
            PositionTitleServiceHelper.deleteOneData(carrerFId);
            Long enrollId = 0L;
            try {
                enrollId = HRJSONUtils.cast((String) getView()
                        .getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
            } catch (IOException e1) {
                logger.error(e1.getMessage());
            }
            String userId = RequestContext.get().getUserId();
            // Each deletion is logged with the section name, the enrollment id and the current
            // user's id converted from its string form.
            PreOEOPLogServiceHelper.savePerOEOLog("2",
                    ResManager.loadKDString("职称信息", "PositionTitlePlugin_1",
                            "hr-heo-formplugin", new Object[0]), enrollId, Long.valueOf(userId));
        }
        freshFormView();
    }

    private FlexPanelAp generateView(Long enrollId) {
        DynamicObject[] objects = PositionTitleServiceHelper.getAllDataByEnrollId(enrollId);
        boolean hasEnrolled = false;
        // getDataById must return the enrollment, because its result is used without a null check.
        String enrollStatus =
                PrepareEnrollServiceHelper.getDataById(enrollId, "enrollstatus").getString("enrollstatus");
        // Any enrollstatus but "1" makes the cards read-only. Each card receives this flag.
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        PositionTitleView positionTitleView = new PositionTitleView();
        FlexPanelAp allCardsPanel = positionTitleView.cardsPanel();
        for (int i = 0; i < objects.length; i++) {
            FlexPanelAp cardPanelAp = positionTitleView.buildCard(objects[i].getLong("id") + "", objects[i], hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
        }
        return allCardsPanel;
    }

    private void deleteData(String carrerId) {
        this.getView().showConfirm(
                ResManager.loadKDString("确认删除当前记录？", "PositionTitlePlugin_0",
                        "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete", this));
        PageCache pageCache = new PageCache(getView().getPageId());
        // Caching the id under "titleId" lets confirmCallBack, which runs after the user answers,
        // know which record to delete.
        pageCache.put("titleId", carrerId);
    }

    /**
     * 打开职称信息的编辑面板
     *
     * @param fid 主表ID
     */
    private void openEdit(String fid) {
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        // The update form opens inside the parent view's "positiontitlepanel" container with the
        // record id as its "id" parameter.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("positiontitlepanel");
        showParameter.setFormId("heo_preprotitle_update");
        showParameter.setCustomParam("id", fid);
        // The close callback is addressed to PreoebpFilePlugin with action id freshtitle.
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin",
                FRESH_TITLE));
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        // This is the parent page's cache, so the "titleId" stored here is the update form's page
        // id and is kept apart from the record id in this page's cache.
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("titleId", pageId);
        parentView.showForm(showParameter);

        // The parent toolbar hides add and shows cancel and save while editing; sendFormAction
        // carries these parent-view changes out with this view's response.
        this.getView().getParentView().setVisible(Boolean.FALSE, "bar_addtitle");
        this.getView().getParentView().setVisible(Boolean.TRUE, "bar_cancertitle", "bar_savetitle");
        this.getView().sendFormAction(parentView);
    }

    private void freshFormView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = 0L;
        try {
            enrollId = HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"),
                    Long.class);
            // With no titles left, the empty page is embedded in "positiontitlepanel"; otherwise
            // the cards are rebuilt.
            if (ObjectUtils.isEmpty(PositionTitleServiceHelper.getAllDataByEnrollId(enrollId))) {
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage",
                        "positiontitlepanel", enrollId);
                IFormView parentView = getView().getParentView();
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            } else {
                FlexPanelAp cardPanel = generateView(enrollId);
                // The key must be "dycardpanel" for updateControlMetadata to replace the container
                // filled at load.
                cardPanel.setKey("dycardpanel");
                this.getView().updateControlMetadata(cardPanel.getKey(),
                        cardPanel.createControl());
            }
        } catch (IOException e1) {
            // A parse failure is only logged, and the view stays as it was.
            logger.error(e1.getMessage());
        }
    }
}
