/*
 * Builds a vertical list of six registration check results inside the existing flexchecklist
 * container and opens a floating detail list for each unfinished row. In loadCustomControlMetas
 * the check results are read from the parent page cache, or from the "checkResult" custom
 * parameter when there is no parent page. queryCheckListInfo turns them into one info map per
 * fixed check code and caches them as JSON in the parent page cache. createCheckListPanel then
 * turns those maps into nested panel metadata. onGetControl binds Label controls to the generated
 * keys so their clicks reach click(). click reads the cached item lists back and shows
 * heo_registerlistwarning anchored to the clicked label, and closedCallBack closes this form once
 * that popup closes.
 */
package kd.hr.heo.formplugin.web.register;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.common.checkenum.CheckStatusEnum;

/**
 * The plugin keeps no state between calls except checkHashMap; click refills that field from the
 * parent page cache, so it does not rely on values set during loadCustomControlMetas.
 */
public class RegisterCheckPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(RegisterCheckPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call for the localized titles,
     * rules and label text.
     */
    private static final String HR_HEO_FORM = "hr-heo-formplugin";

    private static final String HEO_REGISTERLISTWARNING = "heo_registerlistwarning";

    private static final String LBL_CHECKAGAIN = "lblcheckagain";

    private static final String FLEX_CHECKINFO = "flexcheckinfo";

    private static final String FLEX_CONNECTPOINT = "flexconnectpoint";

    private static final String LBL_TITLEINFOTEXT = "lbltitleinfotext";

    private static final String LBL_STATUINFOTEXT = "lblstatuinfotext";

    private static final String FLEX_CHECKLIST = "flexchecklist";

    private static final String FLEX_CHECKLISTITEM = "flexchecklistitem";

    private static final String FLEX_CONNECTION = "flexconnection";

    private static final String LBL_TOPCONNECTLINE = "lbltopconnectline";

    private static final String LBL_BOTTOMCONNECTLINE = "lblbottomconnectline";

    private static final String FLEX_STATUSPANEL = "flexstatuspanel";

    /**
     * Key prefix of the clickable detail labels; the row index is appended, so row 2 gets
     * "lblpopflag2". The same string is the key into checkHashMap.
     */
    private static final String LBL_POPFLAG = "lblpopflag";

    /**
     * Custom parameter name under which click hands the item list of one row to the popup form.
     */
    private static final String PARAM_CHECKRESULTLIST = "checkresultlist";

    private static final String MAPKEY_INFOTITLE = "infotitle";

    private static final String MAPKEY_CHECKSTATE = "checkstate";

    private static final String MAPKEY_TIPSCONTENT = "tipscontent";

    private static final String COLOR_D8D8D8 = "#D8D8D8";

    private static final String COLOR_FFFFFF = "#ffffff";

    private static final String COLOR_55A0F5 = "#55A0F5";

    private static final String COLOR_FF903D = "#FF903D";

    private static final String COLOR_FF3737 = "#FF3737";

    private static final String FLEX_ANCHOR = "flexanchor";

    private static final String ACTION_CHECKRESULT = "checkresultaction";

    /**
     * Boolean in each info map: false makes createCheckListPanel add the detail label and arrow to
     * the row.
     */
    private static final String MAPKEY_ISCOMPLETE = "iscomplete";

    /**
     * Used twice: on a check result it holds a CheckStatusEnum constant name, and on each item in
     * its itemList it holds a finished flag compared with FLAG_NO.
     */
    private static final String MAPKEY_STATUS = "status";

    /**
     * Item status value meaning the item is not finished; any other value, including null, counts
     * as finished in checkIsComplete.
     */
    private static final String FLAG_NO = "N";

    // 详细信息标签key -> 校验项列表，缓存于父页面的 checkHashMap 中
    private HashMap<String, Object> checkHashMap = new HashMap<>();

    /**
     * Registers the click listener for the static "check again" label; the dynamically generated
     * labels get their listeners in onGetControl instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(LBL_CHECKAGAIN);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Every click reloads checkHashMap, but only keys containing LBL_POPFLAG lead to further
     * action. Clicks on the check-again, title or status labels only refresh the field.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The service is taken from the parent view because queryCheckListInfo wrote
        // "checkHashMap" into the parent page's cache, not into this page's cache.
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        try {
            // The cached JSON is read back as a String-to-Object map, so each value is the row's
            // item list as deserialized lists and maps. If parsing fails the error is only logged
            // and the previous field content is kept.
            checkHashMap = (HashMap<String,Object>) HRJSONUtils.cast(pageCache.get("checkHashMap"),HashMap.class,new Class[]{String.class,Object.class});
        } catch (IOException ioException) {
            logger.error(ioException);
        }
        // The clicked key, for example "lblpopflag3", is used directly as the checkHashMap key. A
        // row whose code had no entry in checkResult has no stored list, and null is passed as the
        // parameter.
        if (key.contains(LBL_POPFLAG)) {
            //获取当前标签对应的校验项列表
            List<Map<String,Object>> checkResultListInfo = (List<Map<String, Object>>) checkHashMap.get(key);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(HEO_REGISTERLISTWARNING);
            // 传入校验项列表
            showParameter.setCustomParam(PARAM_CHECKRESULTLIST, checkResultListInfo);
            // The popup receives this form's own parent page id, so it can reach the same parent
            // page cache that holds the check data.
            showParameter.setCustomParam("parentpageid",this.getView().getFormShowParameter().getParentPageId());
            //设置为悬浮窗
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The clicked label key is passed along so the popup can tell which row it belongs to.
            showParameter.setCustomParam("cachekey", key);

            // The action id lets closedCallBack recognise this popup's closing among other
            // callbacks.
            showParameter.setCloseCallBack(new CloseCallBack(this,ACTION_CHECKRESULT));
            showParameter.setShowTitle(false);

            //设置弹出方向
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            // Anchoring the floating form to the clicked label key makes it open at the bottom
            // right of that row's detail label.
            showParameter.getOpenStyle().setTargetKey(key);

            this.getView().showForm(showParameter);
        }
    }

    /**
     * Only the ACTION_CHECKRESULT callback closes this form; callbacks with other action ids are
     * left to the base class.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(ACTION_CHECKRESULT.equals(actionId)) {
            getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Runs while the page metadata is loaded, so the rows become real controls before data
     * binding. The returned item definitions are merged into the existing flexchecklist container.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);


        // 获取入参
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        // 有父页面时从父页面缓存获取校验结果，否则取自定义参数
        String parentPageId = formShowParameter.getParentPageId();
        // The parent page's HRPageCache is read through the session view of parentPageId. The
        // expected shape maps a check code such as "1010" to a map with "status" and "itemList".
        Map<String, Map<String, Object>> checkResult = null;
        // The parent page cache takes priority; the custom parameter is only used when this form
        // was opened without a parent page id.
        if (HRStringUtils.isNotEmpty(parentPageId)) {
            HRPageCache pageCache = new HRPageCache(SessionManager.getCurrent().getView(parentPageId));
            checkResult = (Map<String, Map<String, Object>>) pageCache.get("checkResult", Map.class);
        } else {
            checkResult = (Map<String, Map<String, Object>>) formShowParameter.getCustomParam("checkResult");
        }

        // 获取组件列表信息（业务编号，校验状态等）
        List<Map<String, Object>> checkListInfo = queryCheckListInfo(formShowParameter,checkResult);

        // 生成校验信息列表面板
        FlexPanelAp checkListPanelAp = createCheckListPanel(checkListInfo);

        // 动态添加控件到页面中
        Map<String, Object> params = new HashMap<>();
        params.put("id", FLEX_CHECKLIST);
        // Only the generated child items are added, under the id of the existing container. The
        // settings made on the generated outer panel itself are not part of this entry.
        params.put("items", checkListPanelAp.createControl().get("items"));
        e.getItems().add(params);
    }

    /**
     * The generated labels are not part of the form's static design, so a Label is created on
     * demand for their keys. This binds it to the view and registers this plugin as its click
     * listener.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Matching uses contains, so any key that includes one of the three prefixes, with any row
        // index, gets a clickable Label.
        if (key.contains(LBL_POPFLAG) || key.contains(LBL_TITLEINFOTEXT) || key.contains(LBL_STATUINFOTEXT)) {
            Label label = new Label();
            label.setKey(key);
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 查询页面校验列表中的信息
     * @param formShowParameter 入参
     * @param checkResult 校验结果 checkResult
     * @return 校验列表信息
     */
    private List<Map<String, Object>> queryCheckListInfo(FormShowParameter formShowParameter, Map<String, Map<String, Object>> checkResult) {
        // 获取tipsMap 映射
        Map<String, String> tipsMap = getTipsMap();
        // 设置标题映射map
        Map<String, String> defaultTitleMap = getTitleMap();
        // 根据 默认标题映射的大小来初始化集合的大小 即校验组件列表大小
        List<Map<String, Object>> checkListInfo = new ArrayList<>(defaultTitleMap.size());
        // index counts every row, including codes without a result, so that LBL_POPFLAG + index
        // matches the row position i used later in createCheckListPanel.
        int index = 0 ;
        // Iteration follows the insertion order of the LinkedHashMap from getTitleMap, which fixes
        // the row order 1010, 1020, 1030, 1040, 1050, 1090. Any code in checkResult outside these
        // six is ignored.
        for (Map.Entry<String, String> entry : defaultTitleMap.entrySet()){
            // 检验组件编码
            String key = entry.getKey();
            // checkResult 校验结果集中的信息
            Map<String, Object> checkMap = checkResult.get(key);
            // 生成一个4个键值对的容量大小的map
            Map<String,Object> infoMap = new HashMap<>(4);
            infoMap.put(MAPKEY_TIPSCONTENT, tipsMap.get(key));
            infoMap.put(MAPKEY_INFOTITLE, defaultTitleMap.get(key));
            // 现在校验结果集的逻辑每个标题对应一个组件和校验状态，所以不为空说明此标题下有组件
            if (checkMap == null) {
                // A code with no result is shown as failed and not complete, so its row gets the
                // red warning state and the detail arrow.
                infoMap.put(MAPKEY_CHECKSTATE, CheckStatusEnum.FAIL.getValue());
                infoMap.put(MAPKEY_ISCOMPLETE,false);
            } else {
                // 获取项集合，（每个检查项一行，也就是我们说的检验组件。）
                List<Map<String,Object>> itemListForCheckItem = (List<Map<String, Object>>) checkMap.get("itemList");
                // 判断组件校验是否完整。检验标题右侧的未完成显示。
                boolean isComplete = checkIsComplete(itemListForCheckItem);
                // 组件校验状态
                String checkStates = CheckStatusEnum.valueOf(checkMap.get(MAPKEY_STATUS).toString()).getValue();
                // The state stored here is the enum's display value, obtained by resolving the
                // status text as an enum constant name; createCheckListPanel compares it against
                // the same getValue results and also shows it as the status label text.
                infoMap.put(MAPKEY_ISCOMPLETE,isComplete);
                infoMap.put(MAPKEY_CHECKSTATE,checkStates);
                // The raw item list is stored under the row's detail label key, for example
                // "lblpopflag0" for code 1010. click later hands it to the popup.
                checkHashMap.put(LBL_POPFLAG + index,checkMap.get("itemList"));
            }
            // Incremented after the put so that the first row uses index 0, matching the loop
            // counter in createCheckListPanel.
            index++;
            checkListInfo.add(infoMap);
        }

        // 将值缓存至父页面
        PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
        // Both structures are serialized to JSON strings in the parent page's cache. click reads
        // "checkHashMap" back from there; "checkListInfo" is stored but not read in this class.
        pageCache.put("checkHashMap", SerializationUtils.toJsonString(checkHashMap));
        pageCache.put("checkListInfo", SerializationUtils.toJsonString(checkListInfo));
        return checkListInfo;
    }

    /**
     * Each rule text begins with the shared localized "check rules" heading followed by numbered
     * lines separated by newlines. The texts are shown as tooltips on the row titles.
     */
    private  Map<String, String> getTipsMap() {
        String tips1 = ResManager.loadKDString("检查规则：\n", "RegisterCheckPlugin_5", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("1.身份证件号码格式正确\n", "RegisterCheckPlugin_6", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("2.身份证件在一个月内有效", "RegisterCheckPlugin_7", HR_HEO_FORM, new Object[0]);
        String tips2 = ResManager.loadKDString("检查规则：\n", "RegisterCheckPlugin_5", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("1.通过身份证件号码和当前在职员工比对查重\n", "RegisterCheckPlugin_8", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("2.通过身份证件号码和其他待入职的预入职人员比对查重", "RegisterCheckPlugin_9", HR_HEO_FORM, new Object[0]);
        String tips3 = ResManager.loadKDString("检查规则：\n", "RegisterCheckPlugin_5", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("1.检查手机号码和邮箱录入格式是否符合规范\n", "RegisterCheckPlugin_10", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("2.手机号和邮箱与当前在职员工比对查重\n", "RegisterCheckPlugin_11", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("3.手机号和邮箱与其他待入职的预入职人员比对查重", "RegisterCheckPlugin_12", HR_HEO_FORM, new Object[0]);
        String tips4 = ResManager.loadKDString("检查规则：\n", "RegisterCheckPlugin_5", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("最小就业年龄必须大于16岁", "RegisterCheckPlugin_13", HR_HEO_FORM, new Object[0]);
        String tips5 = ResManager.loadKDString("检查规则：\n", "RegisterCheckPlugin_5", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("1.系统要求必填信息都补充完整\n", "RegisterCheckPlugin_14", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("2.教育经历有至少一条数据\n", "RegisterCheckPlugin_15", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("3.当婚姻状况为已婚时，社会关系中必须有一条配偶的关系信息\n", "RegisterCheckPlugin_16", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("4.当填写了银行卡信息，有效期不能低于30天", "RegisterCheckPlugin_17", HR_HEO_FORM, new Object[0]);
        String tips6 = ResManager.loadKDString("检查规则：\n", "RegisterCheckPlugin_5", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("1. 检查用户所上传的身份证照片与所填写的身份证信息是否一致\n", "RegisterCheckPlugin_19", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("2. 检查用户所上传的毕业证照片与所填写的教育经历信息是否一致\n", "RegisterCheckPlugin_20", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("3. 检查用户所上传的离职证明照片与所填写的工作经历信息是否一致\n", "RegisterCheckPlugin_22", HR_HEO_FORM, new Object[0])
                + ResManager.loadKDString("4. 检查用户所上传的银行卡照片与所填写的银行卡信息是否一致\n", "RegisterCheckPlugin_23", HR_HEO_FORM, new Object[0]);
        // A plain HashMap is enough here because it is only looked up by code; the row order comes
        // from getTitleMap.
        Map<String,String> map = new HashMap<>(6);
        map.put("1010", tips1);
        map.put("1020", tips2);
        map.put("1030", tips3);
        map.put("1040", tips4);
        map.put("1050", tips5);
        map.put("1090", tips6);

        return map;
    }


    /**
     * The titles are the visible row names; the six codes are the only checks the list ever shows.
     */
    private Map<String, String> getTitleMap() {
        String title1 = ResManager.loadKDString("身份证件有效性", "RegisterCheckPlugin_0", HR_HEO_FORM, new Object[0]);
        String title2 = ResManager.loadKDString("重复入职检测", "RegisterCheckPlugin_1", HR_HEO_FORM, new Object[0]);
        String title3 = ResManager.loadKDString("手机邮箱检测", "RegisterCheckPlugin_2", HR_HEO_FORM, new Object[0]);
        String title4 = ResManager.loadKDString("就业年龄合法性", "RegisterCheckPlugin_3", HR_HEO_FORM, new Object[0]);
        String title5 = ResManager.loadKDString("信息完整度检测", "RegisterCheckPlugin_4", HR_HEO_FORM, new Object[0]);
        String title6 = ResManager.loadKDString("信息一致性检测", "RegisterCheckPlugin_4", HR_HEO_FORM, new Object[0]);

        // 增加有序的keymap用作弹出界面顺序的显示
        Map<String, String> resultMap = new LinkedHashMap<>(6);

        // The codes must match the keys used by getTipsMap and by the checkResult map, or the row
        // loses its tooltip or shows as failed.
        resultMap.put("1010", title1);
        resultMap.put("1020", title2);
        resultMap.put("1030", title3);
        resultMap.put("1040", title4);
        resultMap.put("1050", title5);
        resultMap.put("1090", title6);
        return resultMap;
    }

    /**
     * 检查校验是否完整
     * @param itemList 项集合
     * @return 是否完整
     */
    private boolean checkIsComplete(List<Map<String, Object>> itemList){
        // Stops at the first item whose status is "N". For example, statuses [Y, N, Y] return
        // false at the second item, and an empty list returns true.
        for (Map<String, Object> itemMap : itemList) {
            String isFinished = (String) itemMap.get(MAPKEY_STATUS);
            if (FLAG_NO.equals(isFinished)) {
                return false;
            }
        }
        // Reached only when no item is marked "N", so the row is complete and createCheckListPanel
        // leaves out the detail label and arrow.
        return true;
    }


    /**
     * 生成校验信息列表面板
     * @param checkListInfo 检验信息列表
     * @return 生成校验信息list
     */
    private FlexPanelAp createCheckListPanel(List<Map<String, Object>> checkListInfo){

        // Every control key gets the row index appended, such as "flexchecklistitem0" or
        // "lbltitleinfotext0". This keeps keys unique and lets onGetControl and click recognise
        // them by prefix.
        FlexPanelAp checkListPanel = customCheckListPanel(FLEX_CHECKLIST);
        int size = checkListInfo.size();
        for (int i = 0; i < size ; i++) {
            // 信息信息 标题 状态 提示内容
            Map<String, Object> infoMap = checkListInfo.get(i);
            String infoTitle = (String) infoMap.get(MAPKEY_INFOTITLE);
            String checkState = (String) infoMap.get(MAPKEY_CHECKSTATE);
            String tipsContent = (String) infoMap.get(MAPKEY_TIPSCONTENT);
            boolean isFinished = (boolean) infoMap.get(MAPKEY_ISCOMPLETE);

            // 顶层容器 即每一个校验信息
            FlexPanelAp listItemPanelAp = customCheckListItemAp(FLEX_CHECKLISTITEM + i);

            // 面板：锚点图标面板 和 校验信息面板
            FlexPanelAp anchorPanelAp = customAnchorPanelAp(FLEX_ANCHOR + i);

            // 锚点图标面板 包括 上连接线 锚点 下连线
            FlexPanelAp connectionPanelAp = customConnectionPanelAp(FLEX_CONNECTION + i);
            // The connecting lines form a vertical track between row anchors. Lines default to
            // gray, and white hides the line above the first anchor and below the last one.
            String topLineColor = COLOR_D8D8D8;
            String bottomLineColor = COLOR_D8D8D8;
            // With six rows, row 0 gets a white top line and row 5 a white bottom line. Because of
            // the else-if, a single row only hides its top line.
            if (i == 0) {
                topLineColor = COLOR_FFFFFF;
            } else if (i == size - 1) {
                bottomLineColor = COLOR_FFFFFF;
            }
            // 上连接线
            LabelAp topConnectLineAp = customConnectLineLabelAp(LBL_TOPCONNECTLINE + i, topLineColor);
            // 下连接线
            LabelAp bottomConnectLineAp = customConnectLineLabelAp(LBL_BOTTOMCONNECTLINE + i, bottomLineColor);
            // 锚点
            boolean isSelected = false;
            // isSelected is false at this point, so every anchor uses the unselected white and
            // gray colours.
            FlexPanelAp connectPointAp = customConnectPointAp(FLEX_CONNECTPOINT+i, isSelected);
            // 组装锚点图标面板
            connectionPanelAp.getItems().add(topConnectLineAp);
            connectionPanelAp.getItems().add(connectPointAp);
            connectionPanelAp.getItems().add(bottomConnectLineAp);
            anchorPanelAp.getItems().add(connectionPanelAp);

            // 校验信息面板 包括 校验状态图标和校验提示信息
            FlexPanelAp checkInfoPanelAp = customCheckInfoPanelAp(FLEX_CHECKINFO+i);
            // 提示信息标签
            LabelAp textLabelAp = customInfoTextLabelAp(LBL_TITLEINFOTEXT + i, "#333333", "15px", "0px", infoTitle);
            // The rule text from getTipsMap is shown as a plain text tooltip on the title label.
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipsContent));
            textLabelAp.setCtlTips(tips);

            // 检验信息状态面板
            FlexPanelAp statusPanelAp = customStatusPanelAp(FLEX_STATUSPANEL+i);
            // 状态图标
            String iconForeColor = COLOR_55A0F5;
            String iconBackColor = COLOR_FFFFFF;
            String iconFontClass = "kdfont kdfont-yiwancheng";

            // 状态文字颜色
            String fontColor = COLOR_55A0F5;
            // Colour and icon follow the state. To-be-supplied and verifiable states are orange
            // with the approval-record icon, the fail state is red with the warning icon, and any
            // other state keeps the blue completed icon.
            if (CheckStatusEnum.TOSUPPLY.getValue().equals(checkState)
                    || CheckStatusEnum.VERIFIABLE.getValue().equals(checkState)) {
                iconForeColor = COLOR_FF903D;
                iconBackColor = COLOR_FFFFFF;
                iconFontClass = "kdfont kdfont-shenpijilu";
                fontColor = COLOR_FF903D;
            } else if (CheckStatusEnum.FAIL.getValue().equals(checkState)) {
                iconForeColor = COLOR_FF3737;
                iconBackColor = COLOR_FFFFFF;
                iconFontClass = "kdfont kdfont-jinggao";
                fontColor = COLOR_FF3737;
            }


            // iconBackColor is passed along but not applied by customStatusVectorAp, so only the
            // foreground colour and font class affect the icon.
            VectorAp statusVectorAp = customStatusVectorAp("vecstatusicon" + i, iconForeColor, iconBackColor, iconFontClass);
            // The status label shows the state's display value itself, coloured to match the icon,
            // with a 5px left and 10px right margin.
            LabelAp statusLabelAp = customInfoTextLabelAp(LBL_STATUINFOTEXT + i, fontColor, "5px", "10px", checkState);
            statusPanelAp.getItems().add(statusVectorAp);
            statusPanelAp.getItems().add(statusLabelAp);

            // 组装检验信息面板
            checkInfoPanelAp.getItems().add(textLabelAp);
            checkInfoPanelAp.getItems().add(statusPanelAp);

            //面板：更多信息面板（存放 详细信息标签和向右箭头的面板）
            FlexPanelAp moreInfoPanelAp = customMoreInfoPanelAp("flexmoreinfopanel"+i);
            // 校验状态为完成的则详细信息和向右箭头不显示。
            if (!isFinished) {
                // 详细信息标签（用作类似于热点响应区，点击弹出列表）
                LabelAp popLabelAp = customPopLabelAp(LBL_POPFLAG + i);
                // 箭头图标
                VectorAp moreInfoVectorAp = customMoreInfoVectorAp("vecmoreinfo"+i);

                // 组装更多信息面板
                moreInfoPanelAp.getItems().add(popLabelAp);
                moreInfoPanelAp.getItems().add(moreInfoVectorAp);

            }

            // 将锚点图标面板和检验信息面板组合成检验信息面板
            anchorPanelAp.getItems().add(checkInfoPanelAp);

            // 组装校验列表一个子项组件 （锚点图标和检验信息面板），（更多信息面板）
            listItemPanelAp.getItems().add(anchorPanelAp);
            listItemPanelAp.getItems().add(moreInfoPanelAp);

            // Each row is a 72px-high item made of the anchor panel (connection track plus the
            // grey info box) and the 50px more-info panel. The more-info panel stays empty when
            // the row is complete.
            checkListPanel.getItems().add(listItemPanelAp);
        }
        return checkListPanel;
    }


    /**
     * 自定义创建检查面板
     */
    private FlexPanelAp customCheckListPanel(String apKey) {
        // A 340px wide column with 20px left padding that neither grows nor shrinks. Rows stretch
        // to its width.
        FlexPanelAp checkListPanelAp = new FlexPanelAp();
        checkListPanelAp.setKey(apKey);
        checkListPanelAp.setGrow(0);
        checkListPanelAp.setShrink(0);
        checkListPanelAp.setAlignItems("stretch");
        checkListPanelAp.setDirection("column");
        checkListPanelAp.setWrap(false);
        checkListPanelAp.setWidth(new LocaleString("340px"));
        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("20px");
        style.setPadding(padding);
        checkListPanelAp.setStyle(style);
        return checkListPanelAp;
    }

    /**
     * 自定义检查面板项
     */
    private FlexPanelAp customCheckListItemAp(String apKey) {
        // The 72px row height matches the anchor panel, so the connection lines span the full row
        // height and join the neighbouring rows.
        FlexPanelAp listItemAp = new FlexPanelAp();
        listItemAp.setKey(apKey);
        listItemAp.setAlignItems("center");
        listItemAp.setWrap(false);
        listItemAp.setHeight(new LocaleString("72px"));
        return listItemAp;
    }

    /**
     * 自定义锚点图标面板
     */
    private FlexPanelAp customAnchorPanelAp(String apKey) {
        FlexPanelAp anchorPanelAp = new FlexPanelAp();
        anchorPanelAp.setKey(apKey);
        anchorPanelAp.setAlignItems("center");
        anchorPanelAp.setWrap(false);
        anchorPanelAp.setHeight(new LocaleString("72px"));
        return anchorPanelAp;
    }

    /**
     * 自定义连接面板
     */
    private FlexPanelAp customConnectionPanelAp(String apKey) {
        // A fixed 33px column in which the top line, the anchor point and the bottom line stack
        // vertically and stretch to the row height.
        FlexPanelAp connectionPanelAp = new FlexPanelAp();
        connectionPanelAp.setKey(apKey);
        connectionPanelAp.setGrow(0);
        connectionPanelAp.setShrink(0);
        connectionPanelAp.setAlignSelf("stretch");
        connectionPanelAp.setAlignItems("center");
        connectionPanelAp.setDirection("column");
        connectionPanelAp.setWrap(false);
        connectionPanelAp.setWidth(new LocaleString("33px"));
        return connectionPanelAp;
    }

    /**
     * 自定义连接线标签
     */
    private LabelAp customConnectLineLabelAp(String apKey, String color) {

        // The line is a 1px wide label whose fore and back colours are the same. grow 1 lets the
        // top and bottom lines share the height left around the anchor.
        LabelAp connectLineAp = new LabelAp();
        connectLineAp.setKey(apKey);
        connectLineAp.setGrow(1);
        connectLineAp.setShrink(0);
        connectLineAp.setForeColor(color);
        connectLineAp.setBackColor(color);
        connectLineAp.setWidth(new LocaleString("1px"));
        return connectLineAp;
    }

    /**
     * 自定义锚点
     */
    private FlexPanelAp customConnectPointAp(String apKey, boolean isSelected) {
        // 外环面板
        FlexPanelAp outerCircleAp = new FlexPanelAp();
        // The outer ring is a 13px circle with 4px margin above and below. Its background is a
        // translucent blue when selected and white otherwise.
        outerCircleAp.setKey(apKey);
        outerCircleAp.setGrow(0);
        outerCircleAp.setShrink(0);
        if (isSelected) {
            outerCircleAp.setBackColor("rgba(94,128,235,0.3)");
        } else {
            outerCircleAp.setBackColor(COLOR_FFFFFF);
        }
        outerCircleAp.setJustifyContent("center");
        outerCircleAp.setAlignItems("center");
        outerCircleAp.setRadius("50%");
        outerCircleAp.setWrap(false);
        outerCircleAp.setWidth(new LocaleString("13px"));
        outerCircleAp.setHeight(new LocaleString("13px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("4px");
        margin.setBottom("4px");
        style.setMargin(margin);
        outerCircleAp.setStyle(style);

        // 内环
        FlexPanelAp interCircleAp = new FlexPanelAp();
        // The inner key is the outer key prefixed with "i", so it stays unique per row. The 9px
        // inner dot is gray, or solid blue when selected.
        interCircleAp.setKey("i" + apKey);
        interCircleAp.setGrow(0);
        interCircleAp.setShrink(0);
        String backColor = COLOR_D8D8D8;
        if (isSelected) {
            backColor = "#5E80EB";
        }
        interCircleAp.setBackColor(backColor);
        interCircleAp.setRadius("50%");
        interCircleAp.setWidth(new LocaleString("9px"));
        interCircleAp.setHeight(new LocaleString("9px"));
        // The inner dot is not clickable, so clicks on the anchor go to the outer panel.
        interCircleAp.setClickable(false);

        // 内环添加到外环中
        outerCircleAp.getItems().add(interCircleAp);
        return outerCircleAp;
    }


    /**
     * 自定义检验信息面板
     */
    private FlexPanelAp customCheckInfoPanelAp(String apKey) {
        FlexPanelAp checkInfoPanel = new FlexPanelAp();
        checkInfoPanel.setKey(apKey);
        checkInfoPanel.setBackColor("#F5F6F8");
        checkInfoPanel.setRadius("4px");
        checkInfoPanel.setAlignItems("center");
        checkInfoPanel.setWrap(false);
        checkInfoPanel.setHeight(new LocaleString("36px"));
        // A 36px-high light grey box with rounded corners that holds the title on the left and the
        // status panel.
        checkInfoPanel.setClickable(true);
        return checkInfoPanel;
    }


    /**
     * 自定义信息文本标签
     */
    private LabelAp customInfoTextLabelAp( String apKey,  String color,  String marginLeft,  String marginRight, String name) {
        LabelAp infoTextLabelAp = new LabelAp();
        infoTextLabelAp.setKey(apKey);
        infoTextLabelAp.setName(new LocaleString(name));
        infoTextLabelAp.setForeColor(color);
        // Title and status labels are made clickable here; onGetControl then attaches the click
        // listener for their keys.
        infoTextLabelAp.setClickable(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft(marginLeft);
        margin.setRight(marginRight);
        style.setMargin(margin);
        infoTextLabelAp.setStyle(style);
        return infoTextLabelAp;
    }


    /**
     * 自定义检验信息状态面板
     */
    private FlexPanelAp customStatusPanelAp(String apKey) {
        FlexPanelAp statusPanelAp = new FlexPanelAp();
        statusPanelAp.setKey(apKey);
        // flex-end pushes the status icon and text to the right edge of the info box.
        statusPanelAp.setJustifyContent("flex-end");
        statusPanelAp.setAlignItems("center");
        statusPanelAp.setWrap(false);
        return statusPanelAp;
    }


    /**
     * 自定义状态图标
     */
    private VectorAp customStatusVectorAp(String apKey, String foreColor, String backColor, String fontClass) {
        // The icon is drawn from a kdfont class at font size 14. It is neither clickable nor
        // hover-styled, so it only shows the state.
        VectorAp statusIconAp = new VectorAp();
        statusIconAp.setKey(apKey);
        statusIconAp.setGrow(0);
        statusIconAp.setShrink(1);
        statusIconAp.setFontSize(14);
        statusIconAp.setForeColor(foreColor);
        statusIconAp.setfontClass(fontClass);
        statusIconAp.setAlignSelf("center");
        statusIconAp.setNeedHoverClass(false);
        statusIconAp.setClickable(false);
        return statusIconAp;
    }

    /**
     * 自定义更多信息面板
     */
    private FlexPanelAp customMoreInfoPanelAp(String apKey) {
        FlexPanelAp moreInfoPanelAp = new FlexPanelAp();
        moreInfoPanelAp.setKey(apKey);
        moreInfoPanelAp.setGrow(0);
        moreInfoPanelAp.setShrink(0);
        moreInfoPanelAp.setJustifyContent("center");
        moreInfoPanelAp.setAlignItems("center");
        moreInfoPanelAp.setWidth(new LocaleString("50px"));
        return moreInfoPanelAp;
    }

    /**
     * 自定义详细信息标签
     */
    private LabelAp customPopLabelAp(String apKey) {
        // The label's text is fully transparent. With z-index 1, an 18px width and a -16px right
        // margin it overlaps the arrow icon, giving a click area over the arrow whose click opens
        // the detail list.
        LabelAp popLabelAp = new LabelAp();
        popLabelAp.setKey(apKey);
        popLabelAp.setName(new LocaleString(ResManager.loadKDString("详细信息", "RegisterCheckPlugin_18", HR_HEO_FORM, new Object[0])));
        // The localized "details" text is kept as the name but is never visible because of the
        // zero-alpha colour.
        popLabelAp.setForeColor("rgba(255,255,255,0)");
        popLabelAp.setZIndex(1);
        popLabelAp.setClickable(true);
        popLabelAp.setWidth(new LocaleString("18px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("-16px");
        style.setMargin(margin);
        popLabelAp.setStyle(style);
        return popLabelAp;
    }


    /**
     * 自定义箭头形状
     */
    private VectorAp customMoreInfoVectorAp( String apKey) {
        // The blue 14px arrow icon sits under the transparent detail label and marks the row as
        // openable.
        VectorAp moreInfoAp = new VectorAp();
        moreInfoAp.setKey(apKey);
        moreInfoAp.setFontSize(14);
        moreInfoAp.setForeColor("#5582F3");
        moreInfoAp.setfontClass("kdfont kdfont-guanlianxinxi");
        moreInfoAp.setRadius("50%");
        moreInfoAp.setAlignSelf("center");
        moreInfoAp.setWidth(new LocaleString("14px"));
        moreInfoAp.setHeight(new LocaleString("14px"));
        return moreInfoAp;
    }

}
