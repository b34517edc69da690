/*
 * Tab-page plugin that lists an enrollee's social experiences as cards with edit and delete
 * labels. The enrollment id comes from the person parameter. loadCustomControlMetas builds the
 * cards into the cardpanel container at load, and freshFormView either rebuilds them or swaps the
 * tab for an empty page. click routes by the label key prefix, and openEdit shows the edit form in
 * the parent's socialrelpanelap container. Deletion caches the record id and asks for
 * confirmation, then confirmCallBack deletes and logs; a child page closing and any confirmation
 * answer both end in freshFormView.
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
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.dbquery.QuerySocialData;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.view.SocialView;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

/**
 * description: 社会经历列表页面 tab表单插件
 */
public class SocialPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(CareerExperiencePlugin.class);
    /**
     * Callback id given to the edit page's close callback.
     */
    private static final String FRESH_SOCIAL = "freshsocial";
    /**
     * Keys of parent-view buttons whose visibility is toggled when the edit form opens.
     */
    private static final String BTN_SOCIALADD = "btnsocialadd";
    private static final String BTN_SOCIALSAVE = "btnsocialsave";
    private static final String BTN_SOCIALCLOSE = "btnsocialclose";

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Keys containing lbl get a click-wired Label; the expected key shape is action, then lbl,
        // then the record id.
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
        // person holds the enrollment id that drives both the initial cards and later refreshes.
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        FlexPanelAp panelAp = this.generateView(enrollId);
        Map<String, Object> collabTypeMap = new HashMap<>();
        // The injected id cardpanel must match the key that freshFormView passes to
        // updateControlMetadata, or the refresh targets a different control.
        collabTypeMap.put("id", "cardpanel");
        collabTypeMap.put("items", panelAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String clkKey = ctrl.getKey();
        // For deletelbl2002, the parts are delete and 2002, which route to deleteData with id
        // 2002.
        String[] strs = clkKey.split("lbl");
        String clkLabel = strs[0];
        String socailId = strs[1];
        switch (clkLabel) {
            case "delete":
                this.deleteData(socailId);
                break;
            case "edit":
                this.openEdit(socailId);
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

    private FlexPanelAp generateView(long enrollFid) {
        DynamicObject[] objects = QuerySocialData.getAllDataByEnrollId(enrollFid);
        SocialView socialView = new SocialView();
        boolean hasEnrolled = false;
        // Any enrollment status but "1" makes the cards read-only; the flag is passed to each card.
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollFid, "enrollstatus").getString("enrollstatus");
        if (!"1".equals(enrollStatus)) {
            hasEnrolled = true;
        }
        FlexPanelAp allCardsPanel = socialView.cardsPanel();
        // One card is built per record, keyed by its id so that the card's label keys carry the id
        // back to click.
        for (int i = 0; i < objects.length; i++) {
            FlexPanelAp cardPanelAp = socialView.buildCard(objects[i].getLong("id") + "", objects[i], hasEnrolled);
            allCardsPanel.getItems().add(cardPanelAp);
        }
        return allCardsPanel;
    }

    private void deleteData(String socailId) {
        // The socailId cache entry is written right after the dialog is shown and is read only
        // when the user answers.
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前记录？", "SocialPlugin_0", "hr-heo-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("socailId", socailId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int result = messageBoxClosedEvent.getResult().getValue();
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String actionId = messageBoxClosedEvent.getCallBackId();

        // Only result value 6 with callback id delete removes the record, and every answer
        // refreshes the view afterwards.
        if (result == 6) {
            if ("delete".equals(actionId)) {
                long socailId = Long.parseLong(pageCache.get("socailId"));
                QuerySocialData.deleteOneData(socailId);
                Long enrollId = 0L;
                try {
                    // The log's enrollment id is read from selectedRowIds and stays 0 when parsing
                    // fails.
                    enrollId = (Long) HRJSONUtils.cast((String) this.getView().getFormShowParameter().getCustomParam("selectedRowIds"), Long.class);
                } catch (IOException e1) {
                    logger.error(e1.getMessage());
                }
                String userId = RequestContext.get().getUserId();
                // The localized section name is logged as the operation name, together with the
                // current user's id.
                PreOEOPLogServiceHelper.savePerOEOLog("2", ResManager.loadKDString("社会经历", "SocialPlugin_1", "hr-heo-formplugin"), enrollId, Long.valueOf(userId));
            }
        }
        this.freshFormView();
    }

    private void openEdit(String socailId) {
        //在容器中打开编辑页面-更新具体的记录
        IFormView parentView = this.getView().getParentView();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("socialrelpanelap");
        showParameter.setFormId("heo_socialrel_update");
        // The record id travels as the custom parameter id, not as a primary key.
        showParameter.setCustomParam("id", socailId);
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.file.PreoebpFilePlugin", FRESH_SOCIAL));
        String pageId = showParameter.getPageId();
        // The new page id is cached in the parent page's cache under socialPageId before the form
        // is shown.
        PageCache pageCache = new PageCache(this.getView().getFormShowParameter().getParentPageId());
        pageCache.put("socialPageId", pageId);
        parentView.showForm(showParameter);
        //界面上更改文件按钮可见性

        this.getView().getParentView().setVisible(Boolean.FALSE, BTN_SOCIALADD);
        this.getView().getParentView().setVisible(Boolean.TRUE, BTN_SOCIALSAVE);
        this.getView().getParentView().setVisible(Boolean.TRUE, BTN_SOCIALCLOSE);
        // sendFormAction pushes the parent's shown form and button changes to the client along
        // with this response.
        this.getView().sendFormAction(parentView);
    }

    private void freshFormView() {
        //1.判断是否为空，空，跳转对应页面视图
        //2.非空，重新生成卡片视图更新
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        //如果为空，则进入空面板
        if (ObjectUtils.isEmpty(QuerySocialData.getAllDataByEnrollId(enrollId))) {
            try {
                // An empty result gives the tab container the empty page carrying the enrollment
                // id; any failure here is logged and the view stays as it is.
                FormShowParameter showParameter = PageEmbedUtils.inContainerParameter("heo_nullpage", "socialrelpanelap", enrollId);
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            } catch (Exception e) {
                logger.error(e);
            }
        } else {
            //进入有卡片页面
            FlexPanelAp cardPanel = this.generateView(enrollId);
            // The rebuilt panel takes the cardpanel key, so updateControlMetadata replaces the
            // control created at load.
            cardPanel.setKey("cardpanel");
            this.getView().updateControlMetadata(cardPanel.getKey(), cardPanel.createControl());
        }
    }
}
