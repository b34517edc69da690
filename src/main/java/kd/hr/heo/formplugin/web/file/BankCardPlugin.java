/*
 * Shows an enrollment's bank cards as a generated panel of cards, and lets clickable labels on
 * each card delete or edit that card. loadCustomControlMetas builds the cards from the records of
 * the enrollment id passed in the selectedRowIds custom parameter. freshFormView rebuilds them, or
 * swaps in heo_nullpage when none remain. A del label opens a confirm box and parks the record id
 * in this page's cache, where confirmCallBack reads it back to delete the record and write a log
 * entry. An edit label opens heo_bankcard_update inside the parent view's bankpanel container and
 * toggles the parent's toolbar buttons.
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
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.file.dataservice.BankInfoServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.BankCardView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class BankCardPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BankCardPlugin.class);

    /**
     * Action id carried by the edit page's close callback.
     */
    private final String FRESH_BANK = "freshbank";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only keys containing "label" get a Label with this plugin as click listener, so click
        // receives events only for those labels.
        if (e.getKey().contains("label")) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String clkKey = ctrl.getKey();
        // The key is split on "label" into an action prefix and a record id: "dellabel123" yields
        // del and 123, and "editlabel456" yields edit and 456. A key with nothing after "label"
        // leaves no second element, and strs[1] throws.
        String[] strs = clkKey.split("label");
        String clkLabel = strs[0];
        String carrerId = strs[1];
        switch (clkLabel) {
            case "del":
                deleteData(carrerId);
                break;
            case "edit":
                openEdit(carrerId);
                break;
            // Any other prefix is ignored.
            default:
        }
    }

    private void openEdit(String fid) {
        IFormView parentView = getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("bankpanel"); // 指定面板的id
        showParameter.setFormId("heo_bankcard_update");
        showParameter.setCustomParam("id", fid);

        // On close, the platform calls the plugin class named here with FRESH_BANK as the action
        // id.
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_BANK));
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        // The new page id goes into the parent page's cache under bankId, which is a different
        // cache from the one deleteData writes to under the same key.
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("bankId", pageId);
        parentView.showForm(showParameter);
        // Hides the parent's add button and shows its cancel and save buttons while the edit page
        // is open; sendFormAction pushes these parent-view changes to the client.
        getView().getParentView().setVisible(false, "bar_addbank");
        getView().getParentView().setVisible(true, "bar_cancerbank", "bar_savebank");
        getView().sendFormAction(parentView);
    }

    private void deleteData(String carrerId) {
        // The deletion itself happens later in confirmCallBack, under callback id delete.
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "BankCardPlugin_0", "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));

        // confirmCallBack reads bankId back from this same page cache and parses it as a long, so
        // the key and the cache must match.
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("bankId", carrerId);
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Stays 0 when the cast throws IOException, which is only logged.
        Long enrollId = 0L;
        try {
            enrollId = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }
        FlexPanelAp panelAp = generateView(enrollId);

        Map<String, Object> collabTypeMap = new HashMap<>();
        // The generated panel's child items are registered under control id cardpanel, the same
        // key freshFormView later updates.
        collabTypeMap.put("id", "cardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }


    private FlexPanelAp generateView(Long enrollId) {
        DynamicObject[] objects = BankInfoServiceHelper.getAllDataByEnrollId(enrollId);
        boolean hasEnrolled = false; //是否已建档，true是不可编辑
        // Any enrollment status but "1" makes every card read-only; getDataById must return a row
        // or this line throws.
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollId, "enrollstatus").getString("enrollstatus");
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        BankCardView bankCardView = new BankCardView();
        //所有卡片的父容器
        FlexPanelAp allCardsPanel = bankCardView.cardsPanel();

        // Each record becomes one card keyed by its id as a string, for example id 1001 gives
        // "1001", and the single hasEnrolled flag applies to all cards alike.
        for (int i = 0; i < objects.length; i++) {
            //加载一个单独的卡片的面板信息
            FlexPanelAp cardPanelAp = bankCardView.buildCard(objects[i].getLong("id") + "", objects[i], hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
        }
        return allCardsPanel;
    }

    private void freshFormView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = 0L;
        try {
            enrollId = HRJSONUtils.cast(formShowParameter.getCustomParam("selectedRowIds"), Long.class);
            if (ObjectUtils.isEmpty(BankInfoServiceHelper.getAllDataByEnrollId(enrollId))) {
                // With no records left, the parent's bankpanel container shows heo_nullpage
                // instead of an empty card list.
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage", "bankpanel", enrollId);
                IFormView parentView = getView().getParentView();
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            }else {
                FlexPanelAp cardPanel = generateView(enrollId);
                // The key must be cardpanel so the update replaces the control registered in
                // loadCustomControlMetas.
                cardPanel.setKey("cardpanel");
                this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only a result value of 6 on the delete callback deletes; any other result still falls
        // through to the refresh below.
        if (result == 6) {
            if ("delete".equals(actionId)) {
                // Long.parseLong throws if no bankId was stored in this page's cache.
                long carrerFId = Long.parseLong(pageCache.get("bankId"));
                BankInfoServiceHelper.deleteOneData(carrerFId);

                Long enrollId = 0L;
                try {
                    enrollId = HRJSONUtils.cast(this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
                // The log entry gets type 2, the localized label, the enrollment id and the
                // current user's id converted from its string form.
                String userId = RequestContext.get().getUserId();
                PreOEOPLogServiceHelper.savePerOEOLog("2", ResManager.loadKDString("银行卡信息", "BankCardPlugin_1", "hr-heo-formplugin", new Object[0]), enrollId, Long.valueOf(userId));
            }
        }
        // The refresh runs after every confirm box closes, whatever the answer.
        freshFormView();
    }

}
