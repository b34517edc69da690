/*
 * Shows one card per language record of an enrollment inside a dynamic panel, and handles edit and
 * delete clicks on those cards. The enrollment id comes from the selectedRowIds custom parameter,
 * parsed as a Long. loadCustomControlMetas builds the cards when the form loads. freshFormView
 * rebuilds them after a delete confirmation or a closed child form, or swaps in the empty page
 * once no records remain. Deleting takes two steps: deleteData stores the record id under langId
 * in the page cache and asks for confirmation, then confirmCallBack reads that id back, deletes
 * the record and writes an operation log. Editing opens the update form in the parent's
 * languagepanel.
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
import kd.hr.heo.business.file.dataservice.LanguagesServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.LanguageAbilityView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 * @desc :语言能力插件
 *
 */
public class LanguageAbilityPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(LanguageAbilityPlugin.class);

    private final String FRESH_LANG = "freshlang";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Any control key containing "lbl" gets a Label built here with this plugin as click
        // listener, so clicks on the card labels reach click().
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

        // If parsing fails, the error is logged and enrollId stays 0, so the cards are then
        // queried for id 0.
        Long enrollId = 0L;
        try {
            enrollId = (Long) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }

        FlexPanelAp panelAp = generateView(enrollId);
        Map<String, Object> collabTypeMap = new HashMap<>();
        collabTypeMap.put("id", "dycardpanel");
        // Only the items of the generated panel are sent, under the control id dycardpanel, so the
        // cards fill that existing panel at load.
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // The key is split around "lbl" into action and record id; for example "deletelbl42" gives
        // "delete" and "42". The key must have text after "lbl" for strs[1] to exist.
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
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Rebuilds the cards whenever a close callback reaches this plugin.
        freshFormView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only result value 6 with callback id "delete" deletes anything, but freshFormView runs
        // after every answer, including cancel.
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (result == 6 && "delete".equals(actionId)) {
            // The record id is the one deleteData put into this page's cache under langId.
            long carrerFId = Long.parseLong(pageCache.get("langId"));
            Long enrollId = 0L;
            try {
                enrollId = (Long) HRJSONUtils.cast((String) getView().getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }
            LanguagesServiceHelper.deleteOneData(carrerFId);

            String userId = RequestContext.get().getUserId();
            // The log entry gets type "2", the localized section name, the enrollment id and the
            // current user id parsed as a Long.
            PreOEOPLogServiceHelper.savePerOEOLog("2", ResManager.loadKDString("语言能力", "LanguageAbilityPlugin_1", "hr-heo-formplugin", new Object[0]), enrollId, Long.valueOf(userId));
        }
        freshFormView();
    }

    private FlexPanelAp generateView(Long enrollId) {
        DynamicObject[] objects = LanguagesServiceHelper.getAllDataByEnrollId(enrollId);
        boolean hasEnrolled = false;
        // Any status other than "1" sets hasEnrolled, which is passed to buildCard for every card.
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollId, "enrollstatus").getString("enrollstatus");//入职准备
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        LanguageAbilityView trainExpView = new LanguageAbilityView();
        FlexPanelAp allCardsPanel = trainExpView.cardsPanel();
        for (int i = 0; i < objects.length; i++) {
            // Each card is keyed by its record id written as a decimal string.
            FlexPanelAp cardPanelAp = trainExpView.buildCard(objects[i].getLong("id") + "", objects[i], hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
        }
        return allCardsPanel;
    }

    /**
     * 删除card
     *
     * @param carrerId
     */
    private void deleteData(String carrerId) {
        getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "LanguageAbilityPlugin_0", "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));

        // The id is cached after showConfirm returns; the user's answer arrives later in
        // confirmCallBack, which reads it back from this page's cache.
        PageCache pageCache = new PageCache(getView().getPageId());
        pageCache.put("langId", carrerId);
    }

    private void openEdit(String fid) {
        IFormView parentView = getView().getParentView();

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("languagepanel");
        showParameter.setFormId("heo_languages_update");
        showParameter.setCustomParam("id", fid);// 自定义参数传递
        // The close callback names PreoebpFilePlugin with action id freshlang, so the close of the
        // edit form is routed to that plugin rather than to this one.
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", "freshlang"));
        parentView.showForm(showParameter);
        String pageId = showParameter.getPageId();
        // The page id is stored under langId in the parent page's cache, the same key
        // MagicFunNullPlugin uses for languagepanel when it opens a new record.
        PageCache pageCache = new PageCache(getView().getFormShowParameter().getParentPageId());
        pageCache.put("langId", pageId);
        parentView.showForm(showParameter);

        // These switch the parent toolbar to edit mode: edit hidden, cancel and save shown;
        // sendFormAction then pushes the parent's changes to the client.
        getView().getParentView().setVisible(false, "bar_editlanguage");
        getView().getParentView().setVisible(true, "bar_canlanguage", "bar_savelanguage");

        getView().sendFormAction(parentView);

    }

    private void freshFormView() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long enrollId = 0L;
        try {
            enrollId = (Long) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);

            // With no records left, the parent's languagepanel gets the heo_nullpage form.
            // Otherwise the rebuilt panel replaces dycardpanel's metadata. A parse failure skips
            // both branches.
            if (ObjectUtils.isEmpty(LanguagesServiceHelper.getAllDataByEnrollId(enrollId))) {
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage", "languagepanel", enrollId);
                IFormView parentView = getView().getParentView();
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            } else {
                FlexPanelAp cardPanel = generateView(enrollId);
                cardPanel.setKey("dycardpanel");
                getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }


    }

}
