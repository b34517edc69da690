/*
 * Builds and refreshes a vertical list of onboarding check items, each drawn as a connector line
 * and dot, a title with a rule tooltip, a status icon and label, and a details link when the item
 * is incomplete. On load, loadCustomControlMetas reads the check results from the parent page
 * cache, turns them into rows with queryCheckListInfo, and supplies the children of the
 * flexchecklist panel built by createCheckListPanel. State is kept per person id in the
 * heo_procedurecheck application cache. onGetControl wires the generated controls to click, which
 * either moves the selected dot or opens a details popup; closing that popup rebuilds the list
 * from the cache.
 */
package kd.hr.heo.formplugin.web.processing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.common.checkenum.CheckStatusEnum;

/**
 * 入职档案检测——检测项信息
 */
public class EnrollProcedureCheckPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(EnrollProcedureCheckPlugin.class);
    private static final String ONBOARDING_INFORMATION_CHECK = "OnboardingInformationCheck";
    private static final String HEO_PROCEDURECHECK = "heo_procedurecheck";
    private static final String HEO_CHECKLISTWARNING = "heo_checklistwarning";
    /**
     * Cache entry holding the key of the currently highlighted dot, in the form flexconnectpoint
     * plus the row index, such as flexconnectpoint0.
     */
    private static final String CACHEKEY_SELECTEDPOINT = "selectedpointkey";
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
    private static final String LBL_POPFLAG = "lblpopflag";
    /**
     * Custom parameter name under which the cached detail items of one row are handed to the popup
     * form.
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
    /**
     * Detail items whose status equals this flag make their row incomplete, which adds the details
     * link to that row.
     */
    private static final String FLAG_NO = "N";
    private static final String MAPKEY_ISCOMPLETE = "iscomplete";
    private static final String ACTION_CHECKRESULT = "checkresultaction";
    private static final String CACHEKEY_CHECKLISTINFO = "checklistinfo";
    private static final String MAPKEY_STATUS = "status";
    /**
     * A check state equal to this literal is drawn in red, and its label text is replaced by a
     * localized error message.
     */
    private static final String CHECKDATA_FAIL = "checkdatafail";

    /**
     * These four panel keys pair by position with the four keys in ARRAY_FLEX_ANCHOR, so both
     * arrays must keep the same length and order.
     */
    private static final String[] ARRAY_FLEX_LIST = {"advconchildpanelap", "advconchildpanelap1", "advconchildpanelap2", "enclosurecollection"};
    private static final String[] ARRAY_FLEX_ANCHOR = {"flexanchor0", "flexanchor1", "flexanchor2", "flexanchor3"};

    @Override
    public void beforeBindData(EventObject e) {
        // The anchor data is set before binding, so the custom control receives it with the first
        // render of the page.
        super.beforeBindData(e);
        // 静态锚点
        staticAnchor();
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control comes from the generated keys registered in onGetControl, and each
        // key ends with its row index.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 获取缓存
        IHRAppCache appCache = HRAppCache.get(HEO_PROCEDURECHECK);
        // Every cache read and write is keyed by the person id passed in as a custom parameter, so
        // each person keeps a separate selection and row list.
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("person");
        // The whole per-person map is read here and written back whole with put, because changing
        // the returned map alone does not update the application cache.
        Map<String, Object> pageCache = (Map<String, Object>) appCache.get(personId, Map.class);
        // 检测信息切换
        if (key.contains(FLEX_CHECKINFO) || key.contains(FLEX_CONNECTPOINT) || key.contains(LBL_TITLEINFOTEXT) || key.contains(LBL_STATUINFOTEXT)) {
            // The title, status, panel and dot of one row all select that row's dot. For example,
            // clicking lbltitleinfotext2 is handled the same as clicking flexconnectpoint2.
            String pointKey = (String) pageCache.get(CACHEKEY_SELECTEDPOINT);
            int index = 0;
            if (key.contains(FLEX_CHECKINFO)) {
                // The index is whatever follows the prefix, so this parse only works when the key
                // starts with the prefix. For example, flexcheckinfo3 cut after its 13 characters
                // leaves 3.
                index = Integer.parseInt(key.substring(FLEX_CHECKINFO.length()));
            } else if (key.contains(FLEX_CONNECTPOINT)) {
                index = Integer.parseInt(key.substring(FLEX_CONNECTPOINT.length()));
            } else if (key.contains(LBL_TITLEINFOTEXT)) {
                index = Integer.parseInt(key.substring(LBL_TITLEINFOTEXT.length()));
            } else if (key.contains(LBL_STATUINFOTEXT)) {
                index = Integer.parseInt(key.substring(LBL_STATUINFOTEXT.length()));
            }
            String currentPointKey = FLEX_CONNECTPOINT + index;
            // Clicking the row that is already selected redraws nothing and leaves the cache
            // unchanged.
            if (currentPointKey.equals(pointKey)) {
                return;
            }
            // The new selection is stored before any redraw, so a later rebuild in closedCallBack
            // highlights the same row.
            pageCache.put(CACHEKEY_SELECTEDPOINT, currentPointKey);
            // 更新缓存
            appCache.put(personId, pageCache);
            // 设置上次选中初始状态--新
            FlexPanelAp lastPointAp = customConnectPointAp(pointKey, false);
            // The old dot is rebuilt unselected and swapped in under its own key, which clears its
            // highlight without rebuilding the whole list.
            this.getView().updateControlMetadata(pointKey, lastPointAp.createControl());
            // 设置当前选中状态--新
            FlexPanelAp connectPointAp = customConnectPointAp(currentPointKey, true);
            this.getView().updateControlMetadata(currentPointKey, connectPointAp.createControl());

        } else if (key.contains(LBL_POPFLAG)) {
            // 详细信息弹框
            List<Map<String, Object>> checkResultListInfo = (List<Map<String, Object>>) pageCache.get(key);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(HEO_CHECKLISTWARNING);
            // 缺失项数据
            showParameter.setCustomParam(PARAM_CHECKRESULTLIST, checkResultListInfo);
            // 人员id
            showParameter.setCustomParam("person", personId);
            // 当前控件
            showParameter.setCustomParam("cachekey", key);
            // 设置回调事件
            showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CHECKRESULT));
            // 设置弹窗，悬浮窗口形式
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // 无标题
            showParameter.setShowTitle(false);
            // 设置窗口显示方向
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            // 设置弹窗位置
            showParameter.getOpenStyle().setTargetKey(key);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the close of the details popup triggers a rebuild, and other callbacks fall through
        // to the base class alone.
        if (ACTION_CHECKRESULT.equals(actionId)) {
            // 重新获取检测结果
            IHRAppCache appCache = HRAppCache.get(HEO_PROCEDURECHECK);
            String personId = (String) this.getView().getFormShowParameter().getCustomParam("person");
            Map<String, Object> pageCache = (Map<String, Object>) appCache.get(personId, Map.class);
            // The list is rebuilt from the cached row data rather than by calling
            // queryCheckListInfo again. The redraw therefore shows whatever that cache entry holds
            // at the moment the popup closes.
            List<Map<String, Object>> checkListInfo = (List<Map<String, Object>>) pageCache.get(CACHEKEY_CHECKLISTINFO);
            FlexPanelAp checkListPanelAp = createCheckListPanel(personId, checkListInfo);
            // Replaces the metadata of the whole flexchecklist panel, so every row, including the
            // selection highlight read from the cache, is drawn again.
            this.getView().updateControlMetadata(FLEX_CHECKLIST, checkListPanelAp.createControl());
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        try {
            FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
            // The check results live in the page cache of the parent page, which is opened by its
            // id and not by this form's own id.
            PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
            // When the parent page cached no results, no custom metadata is added and the panel
            // keeps its design-time content.
            if (pageCache.get("checkresult") != null) {
                // The cached value is JSON and is cast to a map from item code to a result map
                // holding status and itemList. A failed cast ends in the IOException branch, which
                // only logs the error.
                Map<String, Map<String, Object>> checkResult = (Map<String, Map<String, Object>>) HRJSONUtils.cast(pageCache.get("checkresult"), Map.class, String.class, Map.class);
                String personId = (String) formShowParameter.getCustomParam("person");
                // 检测项数据整理
                List<Map<String, Object>> checkListInfo = queryCheckListInfo(personId, checkResult);
                FlexPanelAp checkListPanelAp = createCheckListPanel(personId, checkListInfo);
                Map<String, Object> params = new HashMap<>();
                // 原始id
                params.put("id", FLEX_CHECKLIST);
                // Only the generated children are sent, under the design-time panel id, so the
                // existing panel gets new items and keeps its own key.
                params.put("items", checkListPanelAp.createControl().get("items"));
                e.getItems().add(params);
            }
        } catch (IOException ex) {
            logger.error(ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Generated keys carry row indexes that the view cannot resolve by itself, so this builds
        // the control objects. It also registers this plugin as their click listener; without
        // that, click would never fire for them.
        if (key.contains(FLEX_CHECKINFO) || key.contains(FLEX_CONNECTPOINT)) {
            // 容器控件
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            e.setControl(container);
        } else if (key.contains(LBL_POPFLAG) || key.contains(LBL_TITLEINFOTEXT) || key.contains(LBL_STATUINFOTEXT)) {
            // 标签控件
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 检测项【flex0.1.2.3】的静态锚点实现
     */
    private void staticAnchor() {
        // The front-end custom control uses this data to scroll between the four item panels by
        // their anchors, inside parentFlex on the parent enroll page.
        CustomControl customControl = (CustomControl) this.getView().getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
//        检测项flex
        data.put("flexList", ARRAY_FLEX_LIST);
//        当前单据标识
        data.put("anchorListPage", HEO_PROCEDURECHECK);
//        锚点flex
        data.put("flexAnchor", ARRAY_FLEX_ANCHOR);
//        父flex
        data.put("parentFlex", "flexpanelap3");
//        父view-主单pageid
        data.put("parentPageId", this.getView().getParentView().getPageId());
//        父页面标识
        data.put("parentPage", "heo_enrollhandlebill");
        customControl.setData(data);
    }

    /**
     * 检测项目的数据处理
     */
    private List<Map<String, Object>> queryCheckListInfo(String personId, Map<String, Map<String, Object>> checkResult) {
        // 本地缓存
        IHRAppCache appCache = HRAppCache.get(HEO_PROCEDURECHECK);
        // The first call for a person finds no entry and starts from an empty map. The map is then
        // put back at the end, so later calls can rely on the entry existing.
        Map<String, Object> pageCache = (Map<String, Object>) appCache.get(personId, Map.class);
        if (pageCache == null) {
            // 首次打开
            pageCache = new HashMap<>(0);
        }
        // 获取检测项数据map    Key——检测项code  Value——检测项title
        Map<String, String> defaultTitleMap = getTitleMap();
        // 检测项的检测规则提示
        Map<String, String> tipsMap = getTipsMap();
        // The index counts rows in title-map order and must match the loop index of
        // createCheckListPanel, because it names the cached lblpopflag entries.
        int index = 0;
        // 查询已有数据，进行拼接
        List<Map<String, Object>> checkListInfo = new ArrayList<>(defaultTitleMap.size());
        for (Map.Entry<String, String> entry : defaultTitleMap.entrySet()) {
            String key = entry.getKey();
            String title = entry.getValue();
            // A code without a tip yields null here, which is later wrapped as the tooltip
            // content.
            String tips = tipsMap.get(key);
            // An item with no result shows FAIL and complete.
            boolean isComplete = true;
            String checkStates = CheckStatusEnum.FAIL.getValue();
            Map<String, Object> resultMap = checkResult.get(key);
            Map<String, Object> infoMap = new HashMap<>();
            if (resultMap != null) {
                // A result must carry a status naming a CheckStatusEnum constant. valueOf then
                // gives the enum's value string, which createCheckListPanel compares against the
                // enum values.
                String status = resultMap.get(MAPKEY_STATUS).toString();
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) resultMap.get("itemList");
                // 缓存问题详情
                pageCache.put(LBL_POPFLAG + index, itemList);
                // 检测状态
                checkStates = CheckStatusEnum.valueOf(status).getValue();
                // 是否检测完整
                isComplete = checkIsComplete(itemList);
            }
            // 检测项名称
            infoMap.put(MAPKEY_INFOTITLE, title);
            // 检测项规则
            infoMap.put(MAPKEY_TIPSCONTENT, tips);
            // 检测状态
            infoMap.put(MAPKEY_CHECKSTATE, checkStates);
            // 是否完整
            infoMap.put(MAPKEY_ISCOMPLETE, isComplete);
            checkListInfo.add(infoMap);
            ++index;
        }
        // Key—— 检测项  Value—— 检测项结果
        pageCache.put(CACHEKEY_CHECKLISTINFO, checkListInfo);
        // 按照人员缓存检测状态
        appCache.put(personId, pageCache);
        return checkListInfo;
    }

    /**
     * 获取检测项的标题名称
     *
     * @return key--检测项code  value--检测项标题
     */
    private Map<String, String> getTitleMap() {
        String title1 = ResManager.loadKDString("入职信息", "EnrollProcedureCheckPlugin_0",
                "hr-heo-formplugin", new Object[0]);
        String title2 = ResManager.loadKDString("个人信息", "EnrollProcedureCheckPlugin_1",
                "hr-heo-formplugin", new Object[0]);
        String title3 = ResManager.loadKDString("材料收集", "EnrollProcedureCheckPlugin_3",
                "hr-heo-formplugin", new Object[0]);
        String title4 = ResManager.loadKDString("登记信息检测", "EnrollProcedureCheckPlugin_2",
                "hr-heo-formplugin", new Object[0]);
        // A LinkedHashMap keeps insertion order, so rows appear as 1060, 1070,
        // OnboardingInformationCheck, 1080. This order also fixes each row's index, its cache keys
        // and its anchor position.
        Map<String, String> resultMap = new LinkedHashMap<>();
        resultMap.put("1060", title1);
        resultMap.put("1070", title2);
        resultMap.put(ONBOARDING_INFORMATION_CHECK, title4);
        resultMap.put("1080", title3);
        return resultMap;
    }

    /**
     * 获取检测项的检测规则提示
     * <p>
     * Key—— 检测项的code
     * value—— 规则
     */
    private Map<String, String> getTipsMap() {
        String tips1 = ResManager.loadKDString("检查规则：\n", "EnrollProcedureCheckPlugin_4", "hr-heo-formplugin", new Object[0])
                + ResManager.loadKDString("1. 入职信息是否完整\n", "EnrollProcedureCheckPlugin_5", "hr-heo-formplugin", new Object[0])
                + ResManager.loadKDString("2. 通过工号和当前在职员工比对查重", "EnrollProcedureCheckPlugin_6", "hr-heo-formplugin", new Object[0]);
        String tips2 = ResManager.loadKDString("检查规则：\n", "EnrollProcedureCheckPlugin_4", "hr-heo-formplugin", new Object[0])
                + ResManager.loadKDString("1. 个人信息是否完整\n", "EnrollProcedureCheckPlugin_7", "hr-heo-formplugin", new Object[0])
                + ResManager.loadKDString("2. 通过身份证件号码和当前在职员工比对查重", "EnrollProcedureCheckPlugin_8", "hr-heo-formplugin", new Object[0]);
        String tips3 = ResManager.loadKDString("呈现预入职档案检测结果，检测项包括：身份证件有效性、重复入职检测、就业年龄合法性、手机邮箱校验、信息完整度检测。", "EnrollProcedureCheckPlugin_9", "hr-heo-formplugin", new Object[0]);
        String tips4 = ResManager.loadKDString(
                "用于检查入职所需材料是否完成，材料包括：身份证、学历证、学位证、体检报告、离职报告、银行卡。", "EnrollProcedureCheckPlugin_10", "hr-heo-formplugin", new Object[0]);
        // Lookups are by code, so insertion order does not matter here, unlike in getTitleMap.
        Map<String, String> tipsMap = new HashMap<>();
        tipsMap.put("1060", tips1);
        tipsMap.put("1070", tips2);
        tipsMap.put("1080", tips4);
        tipsMap.put(ONBOARDING_INFORMATION_CHECK, tips3);
        return tipsMap;
    }

    /**
     * 检查详情，若未完整检测，返回false
     *
     * @param itemList 检测项结果
     * @return 是否完整检测
     */
    private boolean checkIsComplete(List<Map<String, Object>> itemList) {
        // Each detail item reuses the status key, here read as a finished flag. Only the exact
        // string N marks an unfinished item, and any other value or a missing value passes.
        for (Map<String, Object> itemMap : itemList) {
            String isFinished = (String) itemMap.get(MAPKEY_STATUS);
            if (FLAG_NO.equals(isFinished)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 创建检测项，用于初始化，与更新检测项
     */
    private FlexPanelAp createCheckListPanel(String personId, List<Map<String, Object>> checkListInfo) {
        // flex检测项目
        FlexPanelAp checkListPanel = customCheckListPanel(FLEX_CHECKLIST);
        IHRAppCache appCache = HRAppCache.get(HEO_PROCEDURECHECK);
        Map<String, Object> pageCache = (Map<String, Object>) appCache.get(personId, Map.class);
        // This literal equals CACHEKEY_SELECTEDPOINT, so it reads the selection written by click
        // and by the default choice below.
        String pointKey = (String) pageCache.get("selectedpointkey");
        int size = checkListInfo.size();
        // 检测项数据处理
        for (int i = 0; i < size; i++) {
            Map<String, Object> infoMap = checkListInfo.get(i);
            String infoTitle = (String) infoMap.get(MAPKEY_INFOTITLE);
            String checkState = (String) infoMap.get(MAPKEY_CHECKSTATE);
            String tipsContent = (String) infoMap.get(MAPKEY_TIPSCONTENT);
            boolean isComplete = (boolean) infoMap.get(MAPKEY_ISCOMPLETE);
            // 检测项最外层-listItem
            FlexPanelAp listItemPanelAp = customCheckListItemAp(FLEX_CHECKLISTITEM + i);
            // 锚点容器
            FlexPanelAp anchorPanelAp = customAnchorPanelAp(FLEX_ANCHOR + i);
            // 连接上下文种类，包括线，原点
            FlexPanelAp connectionPanelAp = customConnectionPanelAp(FLEX_CONNECTION + i);
            // 上线颜色
            String topLineColor = COLOR_D8D8D8;
            // 下线颜色
            String bottomLineColor = COLOR_D8D8D8;
            // Top and bottom lines are hidden by painting them white: the first row has no line
            // above, and the last row has no line below. For four rows, row 0 top and row 3 bottom
            // are white. The branches are exclusive, so a single row only whitens its top.
            if (i == 0) {
                topLineColor = COLOR_FFFFFF;
            } else if (i == size - 1) {
                bottomLineColor = COLOR_FFFFFF;
            }
            // 上线.1.2.3
            LabelAp topConnectLineAp = customConnectLineLabelAp(LBL_TOPCONNECTLINE + i, topLineColor);
            // 下线.1.2.3
            LabelAp bottomConnectLineAp = customConnectLineLabelAp(LBL_BOTTOMCONNECTLINE + i, bottomLineColor);
            /**
             * 是否选中
             * 默认选中第一个
             */
            boolean isSelected = false;
            // With no stored selection, the first row is selected and written to the cache, so the
            // equality check in click has a key to compare against.
            if (i == 0 && pointKey == null) {
                pageCache.put(CACHEKEY_SELECTEDPOINT, FLEX_CONNECTPOINT + i);
                appCache.put(personId, pageCache);
                isSelected = true;
            } else if ((FLEX_CONNECTPOINT + i).equals(pointKey)) {
                isSelected = true;
            }
            // 连接点
            FlexPanelAp connectPointAp = customConnectPointAp(FLEX_CONNECTPOINT + i, isSelected);
            // 合并-连接点上下文
            connectionPanelAp.getItems().add(topConnectLineAp);
            connectionPanelAp.getItems().add(connectPointAp);
            connectionPanelAp.getItems().add(bottomConnectLineAp);
            anchorPanelAp.getItems().add(connectionPanelAp);
            // 切换渲染
            // 检测项信息容器
            FlexPanelAp checkInfoPanelAp = customCheckInfoPanelAp(FLEX_CHECKINFO + i);
            // 检测项名称
            LabelAp textLabelAp = customInfoTextLabelAp(LBL_TITLEINFOTEXT + i, "#333333", "15px", "0px", infoTitle);
            // Outside the zh_CN locale, the title label gets a fixed width of 115px.
            if (!HRStringUtils.equals("zh_CN", RequestContext.get().getLang().toString())) {
                textLabelAp.setWidth(new LocaleString("115px"));
            }
            // 增加提示tips信息----label方式
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipsContent));
            textLabelAp.setCtlTips(tips);
            // 检测状态
            FlexPanelAp statusPanelAp = customStatusPanelAp(FLEX_STATUSPANEL + i);
            // 默认--已完成
            String iconForeColor = COLOR_55A0F5;
            String iconFontClass = "kdfont kdfont-yiwancheng";
            String fontColor = COLOR_55A0F5;
            if (CheckStatusEnum.TOSUPPLY.getValue().equals(checkState)) {
                // 待补交
                iconForeColor = COLOR_FF903D;
                iconFontClass = "kdfont kdfont-shenpijilu";
                fontColor = COLOR_FF903D;
            } else if (CheckStatusEnum.FAIL.getValue().equals(checkState)) {
                // 检测不通过
                iconForeColor = COLOR_FF3737;
                iconFontClass = "kdfont kdfont-jinggao";
                fontColor = COLOR_FF3737;
            } else if (CHECKDATA_FAIL.equals(checkState)) {
                // 校验错误
                iconForeColor = COLOR_FF3737;
                iconFontClass = "kdfont kdfont-jinggao";
                fontColor = COLOR_FF3737;
                // Only in the checkdatafail case does the visible text differ from the state
                // value; the other branches show the state value itself.
                checkState = ResManager.loadKDString("校验错误！", "EnrollProcedureCheckPlugin_11", "hr-heo-formplugin", new Object[0]);
            }
            // vec图标
            VectorAp statusVectorAp = customStatusVectorAp("vecstatusicon" + i, iconForeColor, iconFontClass);
            statusVectorAp.setWidth(new LocaleString("10px"));
            // 检测状态标签
            LabelAp statusLabelAp = customInfoTextLabelAp(LBL_STATUINFOTEXT + i, fontColor, "5px", "10px", checkState);
            // 合并
            statusPanelAp.getItems().add(statusVectorAp);
            statusPanelAp.getItems().add(statusLabelAp);
            // 合并检测项信息容器
            checkInfoPanelAp.getItems().add(textLabelAp);
            checkInfoPanelAp.getItems().add(statusPanelAp);
            // 详情检测项的容器
            FlexPanelAp moreInfoPanelAp = customMoreInfoPanelAp("flexmoreinfopanel" + i);
            // The details link is only added for incomplete rows. The empty 50px panel is still
            // added to keep the columns aligned.
            if (!isComplete) {
                // 未完整检测
                LabelAp popLabelAp = customPopLabelAp(LBL_POPFLAG + i);
                VectorAp moreInfoVectorAp = customMoreInfoVectorAp("vecmoreinfo" + i);
                moreInfoPanelAp.getItems().add(popLabelAp);
                moreInfoPanelAp.getItems().add(moreInfoVectorAp);
            }
            // 容器合并
            anchorPanelAp.getItems().add(checkInfoPanelAp);
            listItemPanelAp.getItems().add(anchorPanelAp);
            listItemPanelAp.getItems().add(moreInfoPanelAp);
            // Each row nests the anchor panel (connector plus info box) next to the details panel,
            // and the rows stack in the column in index order.
            checkListPanel.getItems().add(listItemPanelAp);
        }
        return checkListPanel;
    }

    /**
     * flex--检测项集合
     */
    private FlexPanelAp customCheckListPanel(String apKey) {
        FlexPanelAp checkListPanelAp = new FlexPanelAp();
//        key
        checkListPanelAp.setKey(apKey);
//        不伸缩
        checkListPanelAp.setGrow(0);
        checkListPanelAp.setShrink(0);
//        起始对齐
        checkListPanelAp.setJustifyContent("flex-start");
//        纵向拉伸
        checkListPanelAp.setAlignItems("stretch");
//        纵向
        checkListPanelAp.setDirection("column");
//        不换行
        checkListPanelAp.setWrap(false);
        return checkListPanelAp;
    }

    /**
     * flex--检测项
     */
    private FlexPanelAp customCheckListItemAp(String apKey) {
        FlexPanelAp listItemAp = new FlexPanelAp();
        listItemAp.setGrow(1);
        listItemAp.setShrink(1);
//        key
        listItemAp.setKey(apKey);
//      垂直居中
        listItemAp.setAlignItems("center");
//      不换行
        listItemAp.setWrap(false);
//        高
        listItemAp.setHeight(new LocaleString("72px"));
        return listItemAp;
    }

    /**
     * flex--滚动锚点
     */
    private FlexPanelAp customAnchorPanelAp(String apKey) {
        FlexPanelAp anchorPanelAp = new FlexPanelAp();
        anchorPanelAp.setKey(apKey);
        anchorPanelAp.setAlignItems("center");
//        不换行
        anchorPanelAp.setWrap(false);
//        高
        anchorPanelAp.setHeight(new LocaleString("72px"));
        return anchorPanelAp;
    }


    /**
     * flex--连接点上下文
     */
    private FlexPanelAp customConnectionPanelAp(String apKey) {
        FlexPanelAp connectionPanelAp = new FlexPanelAp();
        //        key
        connectionPanelAp.setKey(apKey);
//        不伸缩
        connectionPanelAp.setGrow(0);
        connectionPanelAp.setShrink(0);
//        占满高度
        connectionPanelAp.setAlignSelf("stretch");
//        居中对齐
        connectionPanelAp.setAlignItems("center");
//        列排列（纵向）
        connectionPanelAp.setDirection("column");
//        不换行
        connectionPanelAp.setWrap(false);
//        宽
        connectionPanelAp.setWidth(new LocaleString("33px"));
        return connectionPanelAp;
    }

    /**
     * 连接线
     *
     * @param color 背景色
     */
    private LabelAp customConnectLineLabelAp(String apKey, String color) {
        LabelAp connectLineAp = new LabelAp();
        connectLineAp.setKey(apKey);
//        FILL
        connectLineAp.setGrow(1);
        connectLineAp.setShrink(0);
//        文字色
        connectLineAp.setForeColor(color);
//        背景色
        connectLineAp.setBackColor(color);
        connectLineAp.setWidth(new LocaleString("1px"));
        return connectLineAp;
    }

    /**
     * 外层圆点
     *
     * @param isSelected 是否选中
     */
    private FlexPanelAp customConnectPointAp(String apKey, boolean isSelected) {
        FlexPanelAp outerCircleAp = new FlexPanelAp();
        outerCircleAp.setKey(apKey);
//        不伸缩
        outerCircleAp.setGrow(0);
        outerCircleAp.setShrink(0);
        // The outer ring shows a translucent halo when selected and blends into the white
        // background otherwise.
        if (isSelected) {
//          RGBA选中态
            outerCircleAp.setBackColor("rgba(94,128,235,0.3)");
        } else {
//          白色
            outerCircleAp.setBackColor(COLOR_FFFFFF);
        }
//        居中对齐
        outerCircleAp.setJustifyContent("center");
//        居中对齐
        outerCircleAp.setAlignItems("center");
//        圆形
        outerCircleAp.setRadius("50%");
//        不换行
        outerCircleAp.setWrap(false);
//        宽
        outerCircleAp.setWidth(new LocaleString("13px"));
//        高
        outerCircleAp.setHeight(new LocaleString("13px"));
//        可点击事件
        outerCircleAp.setClickable(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("4px");
        margin.setBottom("4px");
        style.setMargin(margin);
        // The 4px top and bottom margins leave a gap between the dot and the connector lines.
        outerCircleAp.setStyle(style);
        /**
         * 内圆
         */
        FlexPanelAp interCircleAp = new FlexPanelAp();
        // The inner circle key is the outer key with an i prefix, so it stays distinct from the
        // clickable outer dot.
        interCircleAp.setKey("i" + apKey);
        interCircleAp.setGrow(0);
        interCircleAp.setShrink(0);
        String backColor = COLOR_D8D8D8;
        if (isSelected) {
//          选中色
            backColor = "#5E80EB";
        }
        interCircleAp.setBackColor(backColor);
        interCircleAp.setRadius("50%");
//        宽
        interCircleAp.setWidth(new LocaleString("9px"));
//        高
        interCircleAp.setHeight(new LocaleString("9px"));
//        不可点击
        interCircleAp.setClickable(false);
        outerCircleAp.getItems().add(interCircleAp);
        return outerCircleAp;
    }

    /**
     * 检测项信息容器
     */
    private FlexPanelAp customCheckInfoPanelAp(String apKey) {
        FlexPanelAp checkInfoPanel = new FlexPanelAp();
        checkInfoPanel.setKey(apKey);
//        FILL
        checkInfoPanel.setGrow(1);
        checkInfoPanel.setShrink(1);
        checkInfoPanel.setBackColor("#F5F6F8");
//        圆角4px
        checkInfoPanel.setRadius("4px");
//        居中对齐
        checkInfoPanel.setAlignItems("center");
//        不换行
        checkInfoPanel.setWrap(false);
//        高度
        checkInfoPanel.setHeight(new LocaleString("36px"));
//        点击事件
        checkInfoPanel.setClickable(true);
        return checkInfoPanel;
    }

    /**
     * 检测项信息标签
     */
    private LabelAp customInfoTextLabelAp(String apKey, String color, String marginLeft, String marginRight, String name) {
        LabelAp infoTextLabelAp = new LabelAp();
        infoTextLabelAp.setKey(apKey);
        infoTextLabelAp.setGrow(0);
        infoTextLabelAp.setShrink(1);
        infoTextLabelAp.setName(new LocaleString(name));
//      文字颜色
        infoTextLabelAp.setForeColor(color);
//        点击事件
        infoTextLabelAp.setClickable(true);
        //      间距
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft(marginLeft);
        margin.setRight(marginRight);
        style.setMargin(margin);
        infoTextLabelAp.setStyle(style);
        return infoTextLabelAp;
    }

    /**
     * 检测状态的容器
     */
    private FlexPanelAp customStatusPanelAp(String apKey) {
        FlexPanelAp statusPanelAp = new FlexPanelAp();
        statusPanelAp.setKey(apKey);
//        FILL状态
        statusPanelAp.setGrow(1);
        statusPanelAp.setShrink(1);
//        右侧对齐
        statusPanelAp.setJustifyContent("flex-end");
//        居中对齐
        statusPanelAp.setAlignItems("center");
//        不换行
        statusPanelAp.setWrap(false);
        return statusPanelAp;
    }

    /**
     * 检测状态的icon
     */
    private VectorAp customStatusVectorAp(String apKey, String foreColor, String fontClass) {
        VectorAp statusIconAp = new VectorAp();
//        key标识
        statusIconAp.setKey(apKey);
//        不放大
        statusIconAp.setGrow(0);
        statusIconAp.setShrink(1);
        statusIconAp.setFontSize(14);
//        文字颜色
        statusIconAp.setForeColor(foreColor);
//        类
        statusIconAp.setfontClass(fontClass);
//        中部对齐
        statusIconAp.setAlignSelf("center");
//        不显示手型
        statusIconAp.setNeedHoverClass(false);
//        不可点击事件
        statusIconAp.setClickable(false);
        return statusIconAp;
    }

    /**
     * 详情检测项的容器
     */
    private FlexPanelAp customMoreInfoPanelAp(String apKey) {
        FlexPanelAp moreInfoPanelAp = new FlexPanelAp();
        moreInfoPanelAp.setKey(apKey);
//        不伸缩
        moreInfoPanelAp.setGrow(0);
        moreInfoPanelAp.setShrink(0);
//        左右居中对齐
        moreInfoPanelAp.setJustifyContent("center");
//        上下居中对齐
        moreInfoPanelAp.setAlignItems("center");
//        宽
        moreInfoPanelAp.setWidth(new LocaleString("50px"));
        return moreInfoPanelAp;
    }

    /**
     * 详情缺失项的弹窗标签
     */
    private LabelAp customPopLabelAp(String apKey) {
        LabelAp popLabelAp = new LabelAp();
        popLabelAp.setKey(apKey);
//      不放大
        popLabelAp.setGrow(0);
        popLabelAp.setShrink(1);
        popLabelAp.setName(new LocaleString(ResManager.loadKDString("详细信息", "EnrollProcedureCheckPlugin_12", "hr-heo-formplugin", new Object[0])));
//      透明
        popLabelAp.setForeColor("rgba(255,255,255,0)");
//        高于上层vec
        popLabelAp.setZIndex(1);
//        点击事件
        popLabelAp.setClickable(true);
//        宽
        popLabelAp.setWidth(new LocaleString("18px"));
//        右侧负间距-覆盖详情图标
        Style style = new Style();
        Margin margin = new Margin();
        // The -16px right margin pulls the following icon under this 18px label, so the click area
        // lies on top of the visible icon.
        margin.setRight("-16px");
        style.setMargin(margin);
        popLabelAp.setStyle(style);
        return popLabelAp;
    }

    /**
     * 详情icon
     */
    private VectorAp customMoreInfoVectorAp(String apKey) {
        VectorAp moreInfoAp = new VectorAp();
        moreInfoAp.setKey(apKey);
//      不放大
        moreInfoAp.setGrow(0);
        moreInfoAp.setShrink(1);
        moreInfoAp.setFontSize(14);
//      详细蓝色
        moreInfoAp.setForeColor("#5582F3");
//      详细类
        moreInfoAp.setfontClass("kdfont kdfont-guanlianxinxi");
//      上下居中对齐
        moreInfoAp.setAlignSelf("center");
        return moreInfoAp;
    }
}
