/*
 * Tab-page plugin that shows an enrollee's project experiences as cards and lets the user edit or
 * delete each one. loadCustomControlMetas builds the cards once at load into the cardspanel
 * container. After a child page closes or a delete confirmation is answered, freshFormView
 * rebuilds them, or swaps the tab for an empty page when no records remain. Labels whose keys
 * contain lbl are wired to click, which routes to delete or edit by the key prefix. Deletion takes
 * two steps: deleteData caches the record id and asks for confirmation, then confirmCallBack reads
 * the id back to delete and log.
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
import kd.hr.heo.business.file.dataservice.ProjectExperienceServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.ProjectExperienceView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 * description: 项目经历tab页表单插件
 */
public class ProjectExpPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ProjectExpPlugin.class);
    /**
     * Callback id handed to the edit page's close callback.
     */
    private final String FRESH_PROJECT = "freshproject";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Any key containing lbl gets a Label bound to this plugin so that its clicks reach click;
        // the expected key shape is action, then lbl, then the record id.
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
        // Stays 0 when selectedRowIds cannot be parsed, so the cards are then built for id 0.
        Long enrollId = 0L;
        try {
            // selectedRowIds holds one enrollment id as a JSON string, which is cast to Long.
            enrollId = (Long) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }
        FlexPanelAp panelAp = this.generateView(enrollId);
        Map<String, Object> collabTypeMap = new HashMap<>();
        // Only the items of the built panel are injected, under the cardspanel id that
        // freshFormView later updates by the same key.
        collabTypeMap.put("id", "cardspanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // For a key such as editlbl1001, split gives edit and 1001; the first part selects the
        // action and the second is the record id.
        String[] strs = clkKey.split("lbl");
        String clkLabel = strs[0];
        String carrerId = strs[1];
        switch (clkLabel) {
            case "delete":
                this.deleteData(carrerId);
                break;
            case "edit":
                this.openEdit(carrerId);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.freshFormView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();

        // Only result value 6 with callback id delete removes the record, and any answer still
        // refreshes the view below.
        if (result == 6) {
            if ("delete".equals(actionId)) {
                // careerId was put in the page cache by deleteData before the dialog was answered,
                // so this reads the id of the card that was clicked.
                long carrerFId = Long.parseLong(pageCache.get("careerId"));
                ProjectExperienceServiceHelper.deleteOneData(carrerFId);
                Long enrollId = 0L;
                try {
                    enrollId = (Long) HRJSONUtils.cast((String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
                } catch (IOException e1) {
                    logger.error(e1.getMessage());
                }
                String userId = RequestContext.get().getUserId();
                // The log uses the same selectedRowIds enrollment id as the card list and the
                // current user's id, with the localized section name as the operation name.
                PreOEOPLogServiceHelper.savePerOEOLog("2", ResManager.loadKDString("项目经历", "ProjectExpPlugin_1", "hr-heo-formplugin"), enrollId, Long.valueOf(userId));
            }
        }
        this.freshFormView();
    }

    private FlexPanelAp generateView(Long enrollId) {
        DynamicObject[] objects = ProjectExperienceServiceHelper.getAllDataByEnrollId(enrollId);
        boolean hasEnrolled = false;
        // Any enrollment status but "1" is passed to the card builder as read-only.
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollId, "enrollstatus").getString("enrollstatus");
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        ProjectExperienceView projectExperienceView = new ProjectExperienceView();
        FlexPanelAp allCardsPanel = projectExperienceView.cardsPanel();

        // Each record becomes one card keyed by its id, so the label keys that reach click carry
        // that id.
        for (int i = 0; i < objects.length; i++) {
            FlexPanelAp cardPanelAp = projectExperienceView.buildCard(objects[i].getLong("id") + "", objects[i], hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
            int lastCard = i + 1;
            // On the last card only, the first panel inside the card's second child panel is
            // painted white; this relies on the layout built by ProjectExperienceView.buildCard.
            if (lastCard == objects.length) {
                FlexPanelAp bottomPanel = (FlexPanelAp) cardPanelAp.getItems().get(1);
                FlexPanelAp linePanel = (FlexPanelAp) bottomPanel.getItems().get(0);
                linePanel.setBackColor("#ffffff");
            }
        }
        return allCardsPanel;
    }

    private void openEdit(String projectFid) {
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        // The edit form opens inside the parent's projectexppanelap container and loads the
        // clicked record by primary key.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("projectexppanelap");
        showParameter.setFormId("heo_projectexp_update");
        showParameter.setPkId(projectFid);
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_PROJECT));
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        // The opened page id is stored in the parent page's cache, not this page's, under
        // projectPageId.
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("projectPageId", pageId);
        parentView.showForm(showParameter);
        //界面上更改文件按钮可见性
        this.getView().getParentView().setVisible(Boolean.FALSE, "bar_editprojectexp");
        this.getView().getParentView().setVisible(Boolean.TRUE, "bar_canprojectexp");
        this.getView().getParentView().setVisible(Boolean.TRUE, "bar_saveprojectexp");
        // sendFormAction pushes the parent view's pending changes, meaning the shown form and the
        // toolbar visibility, to the client along with this response.
        this.getView().sendFormAction(parentView);
        this.getView().sendFormAction(parentView);
    }

    private void deleteData(String carrerId) {
        // The callback id delete is what confirmCallBack checks, and the record id is cached right
        // after the dialog is shown, before the user can answer.
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "ProjectExpPlugin_0", "hr-heo-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("careerId", carrerId);
    }

    private void freshFormView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = 0L;
        try {
            enrollId = (Long) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
            //如果为空，则进入空面板
            if (ObjectUtils.isEmpty(ProjectExperienceServiceHelper.getAllDataByEnrollId(enrollId))) {
                // With no records left, the tab container is given the empty page, which carries
                // the enrollment id.
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage", "projectexppanelap", enrollId);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            } else {
                // Otherwise the cards are rebuilt and the cardspanel control's metadata is
                // replaced in place.
                FlexPanelAp cardPanel = this.generateView(enrollId);
                cardPanel.setKey("cardspanel");
                this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
            }
        } catch (IOException e1) {
            // If selectedRowIds fails to parse, the error is only logged and the view is left
            // unchanged.
            logger.error(e1.getMessage());
        }
    }
}
