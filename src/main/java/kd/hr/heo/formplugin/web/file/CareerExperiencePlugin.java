/*
 * Shows an enrollment's career experiences as generated cards with clickable delete and edit
 * labels. Cards come from the records of the enrollment id in the selectedRowIds custom parameter.
 * freshFormView rebuilds them, or shows heo_nullpage in the parent's carrerexppanelap container
 * when none remain. A delete label asks for confirmation and parks the record id in this page's
 * cache under careerId for confirmCallBack. An edit label opens heo_careerexp_update in that same
 * parent container, and closedCallBack rebuilds the cards whenever a close callback reaches this
 * plugin.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.CareerExperienceView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class CareerExperiencePlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CareerExperiencePlugin.class);

    /**
     * Action id carried by the edit page's close callback.
     */
    private final String FRESH_WORK = "freshwork";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 构建标签控件
        if (e.getKey().contains("lbl")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Stays 0 if the cast throws; the error is only logged.
        Long enrollId = 0L;
        try {
            enrollId = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }
        FlexPanelAp panelAp = generateView(enrollId);

        Map<String, Object> collabTypeMap = new HashMap<>();
        // The generated panel's child items are registered under control id cardpanel, the key
        // freshFormView updates later.
        collabTypeMap.put("id", "cardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // For example, "deletelbl77" gives delete and 77, and "editlbl77" gives edit and 77; a key
        // with nothing after lbl makes strs[1] throw.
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
            // Other prefixes do nothing.
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Rebuilds the cards on every close callback, whatever page or action id it carries.
        freshFormView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only result value 6 on the delete callback deletes; other answers still reach the
        // refresh below.
        if (result == 6) {
            if ("delete".equals(actionId)) {
                // Throws if deleteData never stored careerId in this page's cache.
                long carrerFId = Long.parseLong(pageCache.get("careerId"));
                CareerExperienceServiceHelper.deleteOneData(carrerFId);

                Long enrollId = 0L;
                try {
                    enrollId = HRJSONUtils.cast(this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
                // The log entry records type 2, the localized label, the enrollment id and the
                // current user's id field.
                DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");
                PreOEOPLogServiceHelper.savePerOEOLog("2", ResManager.loadKDString("工作经历", "CareerExperiencePlugin_1", "hr-heo-formplugin", new Object[0]), enrollId, currentUser.getLong("id"));
            }
        }
        freshFormView();
    }


    private FlexPanelAp generateView(long enrollFid) {
        DynamicObject[] objects = CareerExperienceServiceHelper.getAllDataByEnrollId(enrollFid);
        boolean hasEnrolled = false; //是否已建档，true是不可编辑
        // A status other than "1" sets hasEnrolled, which buildCard receives for every card; a
        // missing enrollment row makes this call throw.
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollFid, "enrollstatus").getString("enrollstatus");
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        CareerExperienceView projectExperienceView = new CareerExperienceView();
        //所有卡片的父容器
        FlexPanelAp allCardsPanel = projectExperienceView.cardsPanel();

        for (int i = 0; i < objects.length; i++) {
            //加载一个单独的卡片的面板信息
            FlexPanelAp cardPanelAp = projectExperienceView.buildCard(objects[i].getLong("id") + "", objects[i], hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);

            // With 3 records, for example, i = 2 gives lastCard 3, so only the final card is
            // touched.
            int lastCard = i + 1;
            if (lastCard == objects.length) {
                // Relies on buildCard's layout: the card's second item must be a panel whose first
                // item is the line panel, otherwise the casts or get calls throw here.
                FlexPanelAp bottomPanel = (FlexPanelAp) cardPanelAp.getItems().get(1);
                FlexPanelAp linePanel = (FlexPanelAp) bottomPanel.getItems().get(0);
                // Only the last card's line panel is painted white.
                linePanel.setBackColor("#ffffff");
            }
        }
        return allCardsPanel;
    }


    private void deleteData(String carrerId) {

        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "CareerExperiencePlugin_0", "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));

        PageCache pageCache = new PageCache(this.getView().getPageId());
        // This is the same cache and key that confirmCallBack reads.
        pageCache.put("careerId", carrerId);
    }

    private void openEdit(String fid) {
        IFormView parentView = getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("carrerexppanelap"); // 指定面板的id
        showParameter.setFormId("heo_careerexp_update");
        showParameter.setCustomParam("id", fid);

        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_WORK));
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        // The edit page id goes into the parent page's cache under workPageId.
        pageCache.put("workPageId", pageId);
        parentView.showForm(showParameter);
        // Hides the parent's edit button and shows its cancel and save buttons; sendFormAction
        // pushes these parent-view changes to the client.
        getView().getParentView().setVisible(false, "bar_editwork");
        getView().getParentView().setVisible(true, "bar_canwork");
        getView().getParentView().setVisible(true, "bar_savework");
        getView().sendFormAction(parentView);
    }

    private void freshFormView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = 0L;
        try {
            enrollId = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Long.class);
            if (ObjectUtils.isEmpty(CareerExperienceServiceHelper.getAllDataByEnrollId(enrollId))) {
                // With no records left, heo_nullpage replaces the cards in the parent's
                // carrerexppanelap container.
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage", "carrerexppanelap", enrollId);
                IFormView parentView = getView().getParentView();
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            } else {
                FlexPanelAp cardPanel = generateView(enrollId);
                // The key must be cardpanel so the update replaces the control registered in
                // loadCustomControlMetas.
                cardPanel.setKey("cardpanel");
                this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
            }
        } catch (IOException ex) {
            // A failed cast skips the whole refresh and is only logged.
            logger.error(ex.getMessage());
        }
    }
}
