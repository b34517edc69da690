/*
 * Shows the pre-check results for one registered enrollee, whose id arrives as the "enrollid"
 * custom parameter. While custom control metadata loads, it runs the register-segment check list
 * and builds one strip panel per result. Before data binding, it fills the count labels from the
 * check-count service. Toolbar clicks either refresh the view or open the pre-entry file form in a
 * new main tab. That form is guarded by a page-cache entry keyed "pageId" plus the enroll id,
 * which the close callback removes before refreshing. An HEOValidateException is only logged,
 * leaving the panels or labels unfilled.
 */
package kd.hr.heo.formplugin.web.processing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.business.view.PreValidateInfoView;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;

/**
 * @Description:登记人员预检查的校验信息
 */
public class PreValidateInfoPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(PreValidateInfoPlugin.class);
    // 工具栏
    private final String TOOLBAR = "toolbarap";
    // 查看详细信息按钮
    private final String DETAILMAP = "detailmap";
    // 刷新按钮
    private final String REFRESHMAP = "refreshmap";
    // 返回消息
    private final String MESSAGE = "msg";
    // 返回状态
    private final String STATUS = "status";

    /**
     * @param e
     * @Description:自定义控件加载 生成自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        try {
            // A missing or non-numeric enrollid makes Long.parseLong, further down, throw
            // NumberFormatException, which the catch below does not handle.
            FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
            String enrollId = (String) formShowParameter.getCustomParam("enrollid");
            FlexPanelAp panelAp = generateView(enrollId);
            Map<String, Object> collabTypeMap = new HashMap<>();
            // The entry added to e.getItems() targets the control keyed "strippanel" and carries
            // only the items list of the generated panel, not the panel itself.
            collabTypeMap.put("id", "strippanel");
            collabTypeMap.put("items", panelAp.createControl().get("items"));
            e.getItems().add(collabTypeMap);
        } catch (HEOValidateException e1) {
            logger.error(e1);
        }
    }

    /**
     * @param enrollId
     * @return
     * @Description:生成视图 每条校验结果各一个面板
     */
    private FlexPanelAp generateView(String enrollId) throws HEOValidateException {
        PreValidateInfoView infoView = new PreValidateInfoView();
        FlexPanelAp stripPanel = infoView.StripsPanel();
        List<Map<String, Object>> resultList = checkPreDocument(enrollId);
        // Each of the four filters makes its own pass over resultList and keeps the service's
        // order. Results whose status is none of "tosupply", "fail", "pass" or "verifiable", or is
        // null, get no panel.
        List<String> warnList = resultList.stream().filter(item -> "tosupply".equals(item.get(STATUS))).map(item -> (String) item.get(MESSAGE)).collect(Collectors.toList());
        List<String> failList = resultList.stream().filter(item -> "fail".equals(item.get(STATUS))).map(item -> (String) item.get(MESSAGE)).collect(Collectors.toList());
        List<String> passList = resultList.stream().filter(item -> "pass".equals(item.get(STATUS))).map(item -> (String) item.get(MESSAGE)).collect(Collectors.toList());
        List<String> verifiableList = resultList.stream().filter(item -> "verifiable".equals(item.get(STATUS))).map(item -> (String) item.get(MESSAGE)).collect(Collectors.toList());
        // Panels are appended in a fixed order: pass, then to-supply, then fail, then verifiable.
        for (int i = 0; i < passList.size(); i++) {
            // Keys restart at 0 in each loop except the skippable one, which continues after the
            // to-supply keys, so a pass and a fail entry can both use key "0". The
            // build methods are expected to tell them apart by panel type.
            String key = i + "";
            FlexPanelAp passPanel = infoView.buildSuccessPanel(key, passList.get(i));
            stripPanel.getItems().add(passPanel);
        }
        for (int i = 0; i < warnList.size(); i++) {
            String key = i + "";
            FlexPanelAp warnPanel = infoView.buildWarnPanel(key, warnList.get(i));
            stripPanel.getItems().add(warnPanel);
        }
        for (int i = 0; i < failList.size(); i++) {
            String key = i + "";
            FlexPanelAp errorPanel = infoView.buildErrorPanel(key, failList.get(i));
            stripPanel.getItems().add(errorPanel);
        }
        // 可跳过的项 以警告面板显示
        for (int i = 0; i < verifiableList.size(); i++) {
            // Offsetting by warnList.size() keeps these warn-panel keys apart from the to-supply
            // ones. For example, with 2 to-supply and 3 verifiable results, the to-supply keys are
            // "0" and "1" and these are "2", "3" and "4".
            String key = (warnList.size() + i) + "";
            FlexPanelAp verifiablePanel = infoView.buildWarnPanel(key, verifiableList.get(i));
            stripPanel.getItems().add(verifiablePanel);
        }
        return stripPanel;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the toolbar reach itemClick, which dispatches on the item key.
        addItemClickListeners(TOOLBAR);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            // showCountValue fetches the counts again for checkTypeCount, so the count service is
            // called twice on each bind.
            Map<String, Integer> countMap = checkItemCount();
            showCountValue(countMap);
        } catch (HEOValidateException e1) {
            logger.error(e1);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clkKey = evt.getItemKey();
        switch (clkKey) {
            // 查看细节
            case DETAILMAP:
                // 跳至预入职档案中
                redirectToView();
                break;
            // 刷新
            case REFRESHMAP:
                // Refreshes the current view without opening anything.
                getView().updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of the file form opened by redirectToView carries this action id. The
        // view is refreshed after any closed callback, though.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "callback_pageid")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String enrollId = (String) formShowParameter.getCustomParam("enrollid");
            IPageCache cache = this.getPageCache();
            cache.remove("pageId" + enrollId);
        }
        getView().updateView();
    }

    /**
     * @Description:重定向至预入职档案
     */
    private void redirectToView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String) formShowParameter.getCustomParam("enrollid");
        // The guard blocks only when the cached value equals this form's own page id, which is
        // what redirectToView stores. So a second click before the file form closes shows the
        // confirm instead of a second tab.
        String cachedPageId = getPageCache().get("pageId" + enrollId);
        if (!StringUtils.isEmpty(cachedPageId) && cachedPageId.equals(formShowParameter.getPageId())) {
            ConfirmCallBackListener close = new ConfirmCallBackListener("close");
            this.getView().showConfirm(ResManager.loadKDString("该页面已打开，请勿重复点击", "PreValidateInfoPlugin_0", "hr-heo-formplugin", new Object[0]), MessageBoxOptions.OKCancel, close);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        long enrollFid = Long.parseLong(enrollId);
        // Only the name field is loaded; it becomes the tab caption suffix.
        DynamicObject dynamicObject = PrepareEnrollServiceHelper.getDataById(enrollFid, "name");
        String caption = dynamicObject.getString("name");
        showParameter.setFormId("heo_preoebpfile");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("enrollid", enrollId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_pageid"));
        showParameter.setCaption(ResManager.loadKDString("预入职档案 - ", "PreValidateInfoPlugin_1", "hr-heo-formplugin", new Object[0]) + caption);
        // The cached value is this form's page id, not the new form's, which is what the guard
        // above compares against.
        String pageId = formShowParameter.getPageId();
        IPageCache cache = this.getPageCache();
        // The key concatenates the parsed long. It matches the string key used by the guard and
        // the close callback when enrollId is written without leading zeros or a sign.
        cache.put("pageId" + enrollFid, pageId);
        this.getView().showForm(showParameter);
    }

    /**
     * @param enrollId 登记花名册Id
     * @return 校验结果
     * @Description:进行预检查文档的校验
     */
    private List<Map<String, Object>> checkPreDocument(String enrollId) throws HEOValidateException {
        // Builds the service parameters from the enrollment record: org id, onboarding type id,
        // the register segment name, and the record's own id as personId.
        long enrollFid = Long.parseLong(enrollId);
        DynamicObject dy = PrepareEnrollServiceHelper.getDataById(enrollFid, "org,onbrdtype,id");
        Map<String, Object> param = new HashMap<>();
        param.put("org", dy.getString("org.id"));
        param.put("typeId", dy.getString("onbrdtype.id"));
        param.put("segment", SegmentEnum.REGISTER.getName());
        param.put("personId", dy.getString("id"));
        IPreEntryValidateService validateService = PreEntryValidateFactory.getPreEntryValidateService();
        return validateService.getRegisterCheckList(param);
    }

    /**
     * 计算预检查项数量
     *
     * @return item count
     * @throws HEOValidateException
     */
    private Map<String, Integer> checkItemCount() throws HEOValidateException {
        // Reads enrollid from the view's show parameter, since beforeBindData has no metadata
        // event to take it from.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String enrollId = (String) formShowParameter.getCustomParam("enrollid");
        long enrollFid = Long.parseLong(enrollId);
        // 获取登记花名册  入职类型
        DynamicObject dy = PrepareEnrollServiceHelper.getDataById(enrollFid, "org,onbrdtype,id");
        Map<String, Object> param = new HashMap<>();
        param.put("org", dy.getString("org.id"));
        param.put("typeId", dy.getString("onbrdtype.id"));
        param.put("segment", SegmentEnum.REGISTER.getName());
        param.put("personId", dy.getString("id"));
        IPreEntryValidateService validateService = PreEntryValidateFactory.getPreEntryValidateService();
        // Takes the same parameters as checkPreDocument and differs only in calling the count
        // method.
        return validateService.getRegisterCheckCount(param);
    }

    /**
     * @param countMap
     * @throws HEOValidateException
     * @Description:计算 各种状态数量 并显示
     */
    private void showCountValue(Map<String, Integer> countMap) throws HEOValidateException {
        // 获取各项校验数量
        Map<String, Integer> countList = checkItemCount();
        // Each count is unboxed to int, so a key missing from either map throws
        // NullPointerException. That exception is not caught by beforeBindData.
        int typeCount = countList.get("checkTypeCount");
        // 校验总数
        int count = countMap.get("checkItemCount");
        // 已通过
        int passCount = countMap.get("passCount");
        // 待补充
        int toSupply = countMap.get("toSupplyCount");
        // 未通过
        int failCount = countMap.get("failCount");
        // 可跳过
        int verifiableCount = countMap.get("verifiableCount");
        // 校验对象数
        Label typeLabel = (Label) this.getControl("typenumlbl");
        typeLabel.setText(typeCount + "");
        // 校验项数
        Label countLabel = (Label) this.getControl("countlbl");
        countLabel.setText(count + "");
        // 已通过
        Label sucessLabel = (Label) this.getControl("sucesslbl");
        sucessLabel.setText(passCount + "");
        // 待补充
        Label exceptLabel = (Label) this.getControl("exceptlbl");
        exceptLabel.setText(toSupply + "");
        // 未通过
        Label failLabel = (Label) this.getControl("faillbl");
        failLabel.setText(failCount + "");
        Label verifiableLabel = (Label) this.getControl("verifiablelbl");
        verifiableLabel.setText(verifiableCount + "");
    }
}
