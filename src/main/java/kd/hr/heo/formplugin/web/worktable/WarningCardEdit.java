/*
 * Drives a workbench card for pre-onboarding reminders. Before binding, it queries three counts:
 * overdue tracking procedures, pending people not yet sent a registration reminder, and pending
 * people who have not submitted. It writes each count to a label and a hidden field, and caches
 * the matching ids in the page cache under the page id plus a fixed key. Clicking a label, or the
 * overdue button, opens a filtered list in a new main tab, scoped to the parent workbench's HR
 * business units and administrative organisations. The two reminder buttons read the cached ids
 * back and sort each person into remindable or not, then show an error, a yes/no confirm for one
 * person, or a batch confirm page with an exportable reason table. Answering yes to the
 * single-person confirm sends the short-message reminder, stamps the reminder date and saves a
 * footprint record.
 */
package kd.hr.heo.formplugin.web.worktable;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.checkenum.IsNotEnum;
import kd.hr.heo.common.constants.PreoebpstateConstants;
import kd.hr.heo.common.util.ConfirmPageUtil;
import kd.hr.heo.formplugin.web.infocollection.SendMessage;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * 预提醒登记工作台插件
 *
 */
public class WarningCardEdit extends HRDataBaseEdit {

    /**
     * Label holding the number of pending people whose operation is "0"; clicking it opens the
     * onboarding bill list filtered the same way.
     */
    private static final String KEY_LBLLOGINWARN = "lblloginwarn";
    /**
     * 隐藏域用于存放登记提醒数量
     */
    private static final String KEY_TXTLOGINWARNHIDDEN = "txtloginwarnhidden";
    /**
     * Label holding the number of pending people whose operation is "2"; clicking it opens the
     * onboarding bill list with that operation filter.
     */
    private static final String KEY_LBLNOCOMMIT = "lblnocommit";
    /**
     * 隐藏域用于存放未提交数量
     */
    private static final String KEY_TXTNOCOMMITHIDDEN = "txtlnocommithidden";
    /**
     * Label holding the number of overdue tracking procedures; clicking it opens the procedures
     * list.
     */
    private static final String KEY_LBLOVERDUE = "lbloverdue";
    /**
     * 隐藏域用于存放逾期数量
     */
    private static final String KEY_TXTOVERDUEHIDDEN = "txtoverduehidden";

    /**
     * Opens the same overdue procedures list as the overdue label; it never sends reminders.
     */
    private static final String KEY_BTNOVERDUE = "btnoverdue";

    /**
     * Sends registration reminders to the ids cached by getCountLoginPerson.
     */
    private static final String KEY_BTNLOGINWARN = "btnloginwarn";
    /**
     * Sends fill-in reminders to the ids cached by getCountNocommit.
     */
    private static final String KEY_BTNNOCOMMIT = "btnnocommit";
    /**
     * pageCache 中存放逾期执行单id
     */
    private static final String PROCEDURES_ID_LIST = "proceduresIdList";
    /**
     * pageCache 中存放人员信息id
     */
    private static final String PERONBRD_ID_LIST = "peronbrdIdList";
    /**
     * pageCache 中存放未提交人员信息id
     */
    private static final String PERONBRD_IDNO_CONMITSET = "peronbrdIdNoConmitSet";
    /**
     * 未发起提醒
     */
    private static final String OPERATION_NO_LOGIN = "0";

    /**
     * 未提交
     */
    private static final String OPERATION_NO_COMMIT = "2";

    /**
     * 人力业务组织标识
     */
    private static final String KEY_HRBUS = "hrbus";

    /**
     * Used by the static exportExcel, which has no instance, to log a failed export.
     */
    private static Log LOGGER = LogFactory.getLog(WarningCardEdit.class);


    /**
     * Click dispatch in click() is by control key, so a key left out of this registration never
     * reaches affairsWarning or setMessageRemind.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 事件监听
        this.addClickListeners("jobpanel", KEY_LBLLOGINWARN, KEY_LBLNOCOMMIT,
                KEY_LBLOVERDUE, KEY_BTNOVERDUE, KEY_BTNLOGINWARN, KEY_BTNNOCOMMIT);
    }

    /**
     * The three counts are computed here, and each count method also refreshes its id list in the
     * page cache, so the cached ids match the numbers shown at bind time. The hidden fields keep
     * the counts so the click handlers can stop early on zero without querying again.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 标签赋值
        int countOverdue = getCountOverdue();
        // The label shows the count as text while the hidden field below keeps the same value for
        // later reads.
        Label labelOverdue = getControl(KEY_LBLOVERDUE);
        labelOverdue.setText(String.valueOf(countOverdue));
        this.getModel().setValue(KEY_TXTOVERDUEHIDDEN, countOverdue);
        int countLoginPerson = getCountLoginPerson();
        Label labelLoginPerson = getControl(KEY_LBLLOGINWARN);
        labelLoginPerson.setText(String.valueOf(countLoginPerson));
        this.getModel().setValue(KEY_TXTLOGINWARNHIDDEN, countLoginPerson);
        int countNocommit = getCountNocommit();
        Label labelNocommit = getControl(KEY_LBLNOCOMMIT);
        labelNocommit.setText(String.valueOf(countNocommit));
        this.getModel().setValue(KEY_TXTNOCOMMITHIDDEN, countNocommit);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Both handlers see every click, but their key sets do not overlap: affairsWarning reacts to
     * the three labels and the overdue button, setMessageRemind to the two reminder buttons, and
     * the job panel key reaches neither.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        // 打开对应列表
        affairsWarning(key);
        // 发送提醒
        setMessageRemind(key);
    }

    /**
     * 点击按钮向对应的人员发送提醒
     *
     * @param key
     */
    private void setMessageRemind(String key) {
        // Cache keys are this page id plus a constant, the same prefix the count methods wrote
        // with, so each open card reads only its own lists.
        String pageId = getView().getPageId();
        switch (key) {
            // 发送提醒登记（登记提醒）
            case KEY_BTNLOGINWARN:
                String txtLoginwarnHidden = (String) this.getModel().getValue(KEY_TXTLOGINWARNHIDDEN);
                // A hidden count equal to "0" stops here, before any cache read or record lookup.
                if (HRStringUtils.equals("0", txtLoginwarnHidden)) {
                    return;
                }
                // The cached list starts with the -1 entry added when counting; sendMessageToTsp drops it.
                List<Long> peronbrdIdList = JSON.parseArray(getPageCache().get(pageId + PERONBRD_ID_LIST), Long.class);
                // The list comes from getCountLoginPerson; if beforeBindData has not run for this
                // page id, the cache holds nothing under this key.
                sendMessageToTsp(peronbrdIdList);
                break;
            // 发送提醒登记 （提醒填写）
            case KEY_BTNNOCOMMIT:
                String txtNocommitHidden = (String) this.getModel().getValue(KEY_TXTNOCOMMITHIDDEN);
                if (HRStringUtils.equals("0", txtNocommitHidden)) {
                    return;
                }
                // The cached value is the JSON of a HashSet, so the id order follows the set
                // rather than the query result.
                List<Long> peronbrdIdNoCommitList = JSON.parseArray(getPageCache().get(pageId + PERONBRD_IDNO_CONMITSET),
                        Long.class);
                sendMessageToTsp(peronbrdIdNoCommitList);
                break;
            default:
                break;
        }
    }

    /**
     * 发送短信 和提醒登记
     * 获取对应的数据
     * 短信通知 tsp
     *
     * @param idList
     */
    private void sendMessageToTsp(List<Long> idList) {
        // The -1 placeholder of the cache is no person; the ids sent are kept for the confirm answer.
        idList.remove(Long.valueOf(-1L));
        // The same array goes to the record lookup and to sendRemind, so its length is the number
        // of people asked about; for example, a cache of [-1, 11, 12] leaves two ids.
        Object[] objects = idList.toArray();
        // Overwritten on every reminder click, so a later yes answer always acts on the ids of the
        // most recent button.
        getPageCache().put("remindIds", JSON.toJSONString(objects));
        // Supplies the records whose tracking status, enrollment status, reminder date and display
        // fields sendRemind and the export rows read.
        DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(objects);
        sendRemind(objects, dynamicObjects);
    }


    /**
     * 获取登记提醒列表需要的导出模板
     *
     * @param dynamicObjects
     * @param isFlag
     * @param reason
     * @return
     */
    private List<Map<String, Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects,
                                                                HashMap<String, IsNotEnum> isFlag, HashMap<String, Object> reason) {
        // Builds one row per record, keyed by the same field names that getBaseHeadDataList and
        // getRemindHeadDataList use as column keys; a key renamed here must be renamed there too.
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The flag and reason maps are keyed by the record id as a string, matching how
            // sendRemind fills them.
            IsNotEnum isNotEnum = isFlag.get(dynamicObject.getString("id"));
            Map<String, Object> map = new HashMap<>(16);
            map.put("name", dynamicObject.getString("name"));//姓名
            map.put("mobile", dynamicObject.getString("mobile"));//手机号
            map.put("email", dynamicObject.getString("email"));//邮箱
            map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));//预入职部门
            map.put("aposition.name", dynamicObject.getString("aposition.name"));//预入职岗位
            map.put("ajob.name", dynamicObject.getString("ajob.name"));//预入职职位
            // The date is written as text in year-month-day form, so the export cell holds a
            // string, not a date.
            map.put("effectdate", HRDateTimeUtils.format(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));//预入职日期
            // A record missing from the flag map gets an empty flag cell instead of failing.
            map.put("isflag", isNotEnum == null ? "" : isNotEnum.getValue());//是否可提醒
            // Only the codes "1", "2" and "-1" get a localised label; any other status leaves the
            // enrollstatus key out of the row.
            switch (dynamicObject.getString("enrollstatus")) {
                case "1":
                    map.put("enrollstatus", ResManager.loadKDString("待入职", "ProcessAffairsWarnPlugin_3",
                            "hr-heo-formplugin", new Object[0]));
                    break;
                case "2":
                    map.put("enrollstatus", ResManager.loadKDString("已入职", "ProcessAffairsWarnPlugin_4",
                            "hr-heo-formplugin", new Object[0]));
                    break;

                case "-1":
                    map.put("enrollstatus", ResManager.loadKDString("终止入职", "ProcessAffairsWarnPlugin_5",
                            "hr-heo-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
            map.put("preenrollstatus.statusname", dynamicObject.getString("preenrollstatus.statusname"));//预入职跟踪状态
            // A missing flag counts as code 1, so its reason stays empty; only a flag whose code
            // is 0 copies the reason text that sendRemind recorded for that id.
            int code = isNotEnum == null ? 1 : isNotEnum.getCode();
            if (code == 0) {
                map.put("reason", reason.get(dynamicObject.getString("id")));
            } else {
                map.put("reason", "");
            }
            exportdatalist.add(map);
        }
        return exportdatalist;
    }


    /**
     * 获取登记提醒列表需要的导出表头
     *
     * @return
     */
    private List<HRExportHeadObject> getRemindHeadDataList() {
        // 获取基本字段渲染相应的列表
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        // 是否提醒
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可提醒",
                "ProcessAffairsWarnPlugin_6", "hr-heo-formplugin", new Object[0])));
        // 不提醒原因
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可提醒原因",
                "ProcessAffairsWarnPlugin_7", "hr-heo-formplugin", new Object[0])));
        // Column order is the nine base columns followed by the remind flag and the reason,
        // matching the keys put in each export row.
        return headdatalist;
    }

    /**
     * 获取基本字段渲染相应的列表
     *
     * @return
     */
    private List<HRExportHeadObject> getBaseHeadDataList() {
        // A new list is built on every call, so getRemindHeadDataList can append its two columns
        // without affecting other callers.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        // 姓名
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名",
                "ProcessAffairsWarnPlugin_8", "hr-heo-formplugin", new Object[0])));
        // 手机号
        headdatalist.add(new HRExportHeadObject("mobile", ResManager.loadKDString("手机号",
                "ProcessAffairsWarnPlugin_9", "hr-heo-formplugin", new Object[0])));
        // 邮箱
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱",
                "ProcessAffairsWarnPlugin_10", "hr-heo-formplugin", new Object[0])));
        // 预入职部门
        headdatalist
                .add(new HRExportHeadObject("aadminorg.name", ResManager.loadKDString("预入职部门",
                        "ProcessAffairsWarnPlugin_11", "hr-heo-formplugin", new Object[0])));
        // 预入职岗位
        headdatalist.add(new HRExportHeadObject("aposition.name", ResManager.loadKDString("预入职岗位",
                "ProcessAffairsWarnPlugin_12", "hr-heo-formplugin", new Object[0])));
        // 预入职职位
        headdatalist.add(new HRExportHeadObject("ajob.name", ResManager.loadKDString("预入职职位",
                "ProcessAffairsWarnPlugin_13", "hr-heo-formplugin", new Object[0])));
        // 预入职日期
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期",
                "ProcessAffairsWarnPlugin_14", "hr-heo-formplugin", new Object[0])));
        // 入职状态
        headdatalist.add(new HRExportHeadObject("enrollstatus", ResManager.loadKDString("入职状态",
                "ProcessAffairsWarnPlugin_15", "hr-heo-formplugin", new Object[0])));
        // 预入职跟踪状态
        headdatalist
                .add(new HRExportHeadObject("preenrollstatus.statusname", ResManager.loadKDString("预入职跟踪状态",
                        "ProcessAffairsWarnPlugin_16", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }


    /**
     * 预提醒登记
     * 点击跳转到对应的列表页面
     *
     * @param key
     */
    private void affairsWarning(String key) {
        switch (key) {
            // 登记提醒
            case KEY_LBLLOGINWARN:
                // The hidden field names are written as literals equal to the KEY_TXT constants;
                // renaming a constant means changing these strings too.
                String loginWarn = (String) this.getView().getModel().getValue("txtloginwarnhidden");
                openPage("heo_onbrdbilledit", OPERATION_NO_LOGIN, loginWarn);
                break;
            // 提醒填写
            case KEY_LBLNOCOMMIT:
                String noCommit = (String) this.getView().getModel().getValue("txtlnocommithidden");
                openPage("heo_onbrdbilledit", OPERATION_NO_COMMIT, noCommit);
                break;
            // 逾期执行单
            case KEY_LBLOVERDUE:
            // The overdue label and button fall through to the same list.
            case KEY_BTNOVERDUE:
                String overdue = (String) this.getView().getModel().getValue("txtoverduehidden");
                // Passing a null operation makes openPage leave out the operation filter for the
                // procedures list.
                openPage("heo_onbrdprocedures", null, overdue);
                break;
            default:
                break;
        }
    }

    /**
     * Packs the filters into the custom parameter "list" as a map from a field path to a list of
     * accepted string values. The map also carries the parent workbench's organisation choices, so
     * the opened list is scoped like the card's counts.
     */
    private void openPage(String pageKey, String operation, String value) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageKey);
        // 主流程的标签页卡显示
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<Object> list = new ArrayList<>();

        // 设置自定义参数操作类型
        Map<String, Object> map = new HashMap<>(16);
        // Every list opened here is limited to enrollment status "1", the same status the count
        // queries use.
        map.put("enrollstatus", Collections.singletonList("1"));
        // 如果operation 不为空 直接赋值给 map 过滤字段
        if (!HRStringUtils.isEmpty(operation)) {
            map.put("operation", Collections.singletonList(operation));
        }
        // 对应页面过滤状态
        if (HRStringUtils.equals(pageKey, "heo_onbrdbilledit")) {
            // The tracking status values mirror the count queries: 1040 for onboarding bills, and
            // 1060 and 1070 plus the overdue flag for procedures. Any other page key gets an empty
            // status list.
            list.add("1040");
        } else if (HRStringUtils.equals(pageKey, "heo_onbrdprocedures")) {
            list.add("1060");
            list.add("1070");
            map.put("isoverdue", Collections.singletonList("1"));
        }
        // For example, the overdue link yields enrollstatus ["1"],
        // preenrollstatus.preenrollstatusid ["1060","1070"] and isoverdue ["1"], plus the two
        // organisation lists below.
        map.put("preenrollstatus.preenrollstatusid", list);
        // 定义字段
        List<String> hrBuList = new ArrayList<>();
        List<String> adminOrgList = new ArrayList<>();
        // 获取父页面的 人力业务组织和行政组织
        IFormView parentView = this.getView().getParentView();
        // 获取当前工作台的行政组织数据
        DynamicObjectCollection adminOrgColl = (DynamicObjectCollection) parentView.getModel().getValue("adminorg");
        // 如果行政组织不为空，则进行获取
        if (null != adminOrgColl && !adminOrgColl.isEmpty()) {
            // Organisation ids are collected only when the workbench has administrative
            // organisations selected; otherwise the list stays empty.
            List<Object> adminiOrg = WorkTableUtil.getAdminiOrg(parentView);
            adminiOrg.stream().forEach(x -> adminOrgList.add(String.valueOf(x)));
        }
        // 获取当前工作台的人力业务组织数据
        DynamicObjectCollection hrBuColl = (DynamicObjectCollection) parentView.getModel().getValue(KEY_HRBUS);
        // 如果人力业务组织不为空，则进行获取
        if (null != hrBuColl && !hrBuColl.isEmpty()) {
            // The HR business unit lookup also receives the page key, so the ids can differ
            // between the bill list and the procedures list.
            List<Object> hrBuIds = WorkTableUtil.getHrBu(parentView, pageKey);
            hrBuIds.stream().forEach(x -> hrBuList.add(String.valueOf(x)));
        }
        // Empty lists are still put; for example, a workbench with no organisation selected sends
        // org.name as [].
        map.put("org.name", hrBuList);
        map.put("aadminorg.name", adminOrgList);
        listShowParameter.setCustomParam("list", map);

        this.getView().showForm(listShowParameter);
    }

    /**
     * 预入职登记提醒
     * 获取登记的数量方法
     *
     * @return
     */
    private int getCountLoginPerson() {
        // Counts pending people with operation "0" and caches their ids for the login-warn button.
        int countLoginPerson = 0;
        DynamicObject[] prepareenrollObj = queryPrepareenrollByParams(new String[]{OPERATION_NO_LOGIN});
        IPageCache cache = getPageCache();
        String pageId = getView().getPageId();
        List<Long> peronbrdIdList = new ArrayList<>();
        // The -1 placeholder is added before the query results, so even with no matches the cache
        // holds [-1], and sendMessageToTsp turns that into an empty list.
        peronbrdIdList.add(-1L);
        if (null != prepareenrollObj && prepareenrollObj.length > 0) {
            // The returned count is the number of records, which is one less than the cached list
            // size because of the -1 entry.
            countLoginPerson = prepareenrollObj.length;
            for (DynamicObject dynamicObject : prepareenrollObj) {
                // 预入职id
                Long prepareenrollId = dynamicObject.getLong("id");
                peronbrdIdList.add(prepareenrollId);
            }
        }
        // 预提醒pageCache
        cache.put(pageId + PERONBRD_ID_LIST, SerializationUtils.toJsonString(peronbrdIdList));
        return countLoginPerson;
    }

    /**
     * 预入职档案
     * 根据条件查询
     *
     * @param operations
     * @return
     */
    private DynamicObject[] queryPrepareenrollByParams(String[] operations) {
        // Starts from the workbench's organisation filters read from the parent view for the org
        // and aadminorg fields, then narrows to enrollment status "1", tracking status 1040 and
        // the given operation codes.
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdbill");
        QFilter filterEnrollStatus = new QFilter("enrollstatus", "=", "1");
        QFilter filterPreEnrollStatus = new QFilter("preenrollstatus", "=", Long.valueOf("1040"));
        QFilter filterOperation = new QFilter("operation", "in", operations);
        List<QFilter> qfList = WorkTableUtil.getWorktableCondition(getView().getParentView(), "org", "aadminorg");
        qfList.add(filterEnrollStatus);
        qfList.add(filterPreEnrollStatus);
        qfList.add(filterOperation);
        // Only id, preenrollstatus and mobile are loaded, since the callers need just the ids and
        // the number of records.
        return baseServiceHelper.query("id,preenrollstatus,mobile", qfList.parallelStream().toArray(QFilter[]::new));
    }

    /**
     * 预入职登记提醒
     * 获取提醒填写数量方法
     *
     * @return
     */
    private int getCountNocommit() {
        // Counts pending people with operation "2" and caches their ids for the not-submitted
        // button.
        int countLoginPerson = 0;
        DynamicObject[] prepareenrollObj = queryPrepareenrollByParams(new String[]{OPERATION_NO_COMMIT});
        IPageCache cache = getPageCache();
        String pageId = getView().getPageId();
        Set<Long> peronbrdIdNoConmitSet = new HashSet<>();
        // A HashSet holds the ids, so the -1 placeholder and any repeated id appear once, while
        // the returned count still uses the array length.
        peronbrdIdNoConmitSet.add(-1L);
        if (null != prepareenrollObj && prepareenrollObj.length > 0) {
            countLoginPerson = prepareenrollObj.length;
            for (DynamicObject dynamicObject : prepareenrollObj) {
                // 预入职id
                Long prepareenrollId = dynamicObject.getLong("id");
                peronbrdIdNoConmitSet.add(prepareenrollId);
            }
        }
        //预提醒pageCache
        cache.put(pageId + PERONBRD_IDNO_CONMITSET, SerializationUtils.toJsonString(peronbrdIdNoConmitSet));
        // The returned count drives the not-submitted label and hidden field in beforeBindData.
        return countLoginPerson;
    }

    /**
     * 预入职跟踪执行单
     * 根据条件查询数量
     *
     * @return
     */
    private int getCountOverdue() {
        // Queries tracking procedures instead of onboarding bills, selecting rows that are
        // overdue, have enrollment status "1" and tracking status 1060 or 1070, within the
        // workbench organisations.
        int countOverdue = 0;
        // 查询预入职跟踪执行单 heo_onbrdprocedures
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdprocedures");
        // 定义过滤条件
        // 逾期
        QFilter filterIsOverdue = new QFilter("isoverdue", "=", "1");
        // 待入职
        QFilter filterEnrollStatus = new QFilter("enrollstatus", "=", "1");
        // 联系员工--1060
        // 更新状态 -- 1070
        QFilter filterPreenrollStatus = new QFilter("preenrollstatus.preenrollstatusid", "in",
                Arrays.asList("1060", "1070"));
        List<QFilter> qfList = WorkTableUtil.getWorktableCondition(getView().getParentView(), "org", "aadminorg");
        qfList.add(filterIsOverdue);
        qfList.add(filterEnrollStatus);
        qfList.add(filterPreenrollStatus);
        // 查询
        DynamicObject[] dynamicObjects = baseServiceHelper.query("id,preenrollstatus",
                qfList.stream().toArray(QFilter[]::new));
        List<Long> proceduresIdList = new ArrayList<Long>();
        // As with the other lists, -1 comes first, so an empty result still caches [-1].
        proceduresIdList.add(-1L);
        IPageCache cache = getPageCache();
        String pageId = getView().getPageId();
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            countOverdue = dynamicObjects.length;
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Each procedure id is appended after the placeholder; the list is cached under
                // the page id plus PROCEDURES_ID_LIST.
                proceduresIdList.add(Long.valueOf(dynamicObject.getLong("id")));
            }
        }
        // 预入职跟踪执行单pageCache
        cache.put(pageId + PROCEDURES_ID_LIST, SerializationUtils.toJsonString(proceduresIdList));
        return countOverdue;
    }

    /**
     * Turns the rows and headers into an Excel download link through HRExportDataHelper, then asks
     * the client of the given view to download it.
     */
    public static void exportExcel(IFormView iFormView, List<Map<String, Object>> exportDataList,
                                   List<HRExportHeadObject> headDataList, String excelName) {
        String exportUrl = null;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            // An IOException is only logged; exportUrl stays null, the empty check below skips the
            // download, and the user sees no message.
            LOGGER.error("ProcessAffairsWarnPlugin exportExcel(..) IOException", e);
        }
        // 返回前台 直接下载
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = iFormView.getService(IClientViewProxy.class);
            // The "download" action goes to the client through the view's client proxy, so the
            // file is fetched by the browser from the returned link.
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 基本信息提醒登记
     * 发送提醒
     *
     * @param objects
     * @param dynamicObjects
     */
    private void sendRemind(Object[] objects, DynamicObject[] dynamicObjects) {
        // The reminder buttons pass the cached ids without the -1 placeholder.
        if (objects.length <= 0) {
            // Reached when the cache held only the placeholder, so no one is left to remind.
            getView().showErrorNotification(ResManager.loadKDString("请先选择需要提醒登记的人员！",
                    "ProcessAffairsWarnPlugin_17", "hr-heo-formplugin", new Object[0]));
            return;
        }
        // The size limit is checked against the number of requested ids, before any record is
        // classified.
        if (objects.length > PreoebpstateConstants.MAX_SIZE) {
            getView().showErrorNotification(ResManager.loadKDString("一次最多选择1000人提醒登记！",
                    "ProcessAffairsWarnPlugin_18", "hr-heo-formplugin", new Object[0]));
            return;
        }
        // fitPerson counts people who can be reminded now, noFitPerson those who cannot, and
        // noOneDay the part of noFitPerson blocked only because checkIsOneDay held for their last
        // reminder date.
        Integer fitPerson = 0;
        Integer noFitPerson = 0;
        Integer noOneDay = 0;
        HashMap<String, IsNotEnum> isRemind = new HashMap<String, IsNotEnum>(16);
        HashMap<String, Object> isRemindReason = new HashMap<String, Object>(16);
        // Each fetched record is classified, not each requested id, so the counts rest on what
        // getPreEenrollInfo returned. For example, three ids where one is remindable, one passes
        // checkIsOneDay and one has enrollment status "2" give fitPerson 1, noFitPerson 2 and
        // noOneDay 1, which leads to the batch page.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 入职状态为1，并且预入职跟踪状态为待登记
            if (dynamicObject.getString("preenrollstatus.preenrollstatusid").equals("1040")
                    && dynamicObject.getString("enrollstatus").equals("1")) {
                // 如果 上次发送时间 是在24小时之内则不能发送提醒
                if (EnrollBillInfoUtil.checkIsOneDay(dynamicObject.getDate("remindDate"))) {
                    // A person blocked by the reminder-date rule is counted both in noOneDay and
                    // in noFitPerson, so noOneDay never exceeds noFitPerson.
                    noOneDay++;
                    noFitPerson++;
                    isRemind.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isRemindReason.put(dynamicObject.getString("id"), ResManager.loadKDString(
                            "不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！", "ProcessAffairsWarnPlugin_1",
                            "hr-heo-formplugin", new Object[0]));
                } else {
                    // Remindable people get no reason entry, so their export reason cell ends up
                    // empty.
                    fitPerson++;
                    isRemind.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            } else {
                // Any other tracking or enrollment status is not remindable and gets the generic
                // reason text.
                noFitPerson++;
                isRemind.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                isRemindReason.put(dynamicObject.getString("id"), ResManager.loadKDString(
                        "已选人员当前暂不需要提醒！", "ProcessAffairsWarnPlugin_0",
                        "hr-heo-formplugin", new Object[0]));
            }
        }
        // 选中的人员中有可以提醒的，当选中一个时直接提示
        if (fitPerson > 0 && objects.length <= 1) {
            // 如果可以提醒的人员中有一天之内发送过提醒，提示一天之内不能重复提醒
            if (noOneDay == 1) {
                getView()
                        .showErrorNotification(ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！",
                                "ProcessAffairsWarnPlugin_1", "hr-heo-formplugin", new Object[0]));
            } else {
                // The callback id "remind" is the one confirmCallBack matches; the count in the
                // message is the number of requested ids.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("remind", this);
                String message = MessageFormat.format(
                        ResManager.loadKDString("你已选择{0}人提醒登记，是否确认？", "ProcessAffairsWarnPlugin_19",
                                "hr-heo-formplugin", new Object[0]),
                        String.valueOf(objects.length));
                // Nothing is sent yet; sending waits for the Yes answer handled in
                // confirmCallBack.
                this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);
            }
        } else if (fitPerson > 0 && objects.length > 1) {
            // 如果可以提醒的人员中有一天之内发送过提醒，提示一天之内不能重复提醒
            if (noOneDay == dynamicObjects.length) {
                getView()
                        .showErrorNotification(ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！",
                                "ProcessAffairsWarnPlugin_1", "hr-heo-formplugin", new Object[0]));
            } else {
                // 获取导出数据 和表头数据
                List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isRemind,
                        isRemindReason);
                // The headers come from the same builder as the rows' keys, so both line up in the
                // confirm page's export.
                List<HRExportHeadObject> headDataList = getRemindHeadDataList();

                // The batch confirm page receives the total, remindable and not-remindable counts
                // as strings, the labels, the export rows and headers, a handler class name with
                // an action key, and the flag map.
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(
                        String.valueOf(dynamicObjects.length), String.valueOf(fitPerson), String.valueOf(noFitPerson),
                        ResManager.loadKDString("人", "ProcessAffairsWarnPlugin_20", "hr-heo-formplugin",
                                new Object[0]),
                        ResManager.loadKDString("发送登记提醒", "ProcessAffairsWarnPlugin_21", "hr-heo-formplugin",
                                new Object[0]),
                        ResManager.loadKDString("发送提醒", "ProcessAffairsWarnPlugin_22", "hr-heo-formplugin",
                                new Object[0]),
                        ResManager.loadKDString("批量提醒登记", "ProcessAffairsWarnPlugin_23", "hr-heo-formplugin",
                                new Object[0]),
                        exportDataList, headDataList,
                        "kd.hr.heo." + "formplugin.web.register.SendRemindShowPage", "allSendRemind", isRemind);
                formShowParameter.setCaption(ResManager.loadKDString("发送登记提醒确认",
                        "ProcessAffairsWarnPlugin_24", "hr-heo-formplugin", new Object[0]));
                // Closing the page calls back into this plugin with the action id heo_onbrdbill.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));

                this.getView().showForm(formShowParameter);
            }
        } else if (fitPerson <= 0) {
            // Reached only when no fetched record is remindable; noPass chooses the message or the
            // batch page.
            noPass(noFitPerson, noOneDay, isRemindReason, isRemind, fitPerson, objects, dynamicObjects);

        }
    }

    /**
     * 不符合提醒条件
     *
     * @param noFitPerson
     * @param noOneDay
     * @param isRemindReason
     * @param isRemind
     * @param fitPerson
     * @param objects
     * @param dynamicObjects
     */
    private void noPass(Integer noFitPerson, Integer noOneDay, HashMap<String, Object> isRemindReason,
                        HashMap<String, IsNotEnum> isRemind, Integer fitPerson, Object[] objects, DynamicObject[] dynamicObjects) {
        // 如果不可以提醒的人员一天之内都在发送提醒，则一天之内不能重复提醒
        if (noFitPerson.equals(noOneDay)) {
            // Every blocked person was blocked by the reminder-date rule, for example noFitPerson
            // 2 and noOneDay 2.
            getView()
                    .showErrorNotification(ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！",
                            "ProcessAffairsWarnPlugin_1", "hr-heo-formplugin", new Object[0]));
            // 当前人不需要提醒场景
        } else if (noFitPerson == 1) {
            // Since noOneDay never exceeds noFitPerson, this branch means one person blocked for a
            // status reason with noOneDay 0.
            getView().showErrorNotification(ResManager.loadKDString("已选人员当前暂不需要提醒！",
                    "ProcessAffairsWarnPlugin_0", "hr-heo-formplugin", new Object[0]));
        } else {
            // 跳转到页面 不能发提醒
            List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isRemind,
                    isRemindReason);
            // Mixed or multiple status reasons, for example noFitPerson 3 with noOneDay 1, open
            // the batch page with zero remindable, so its table shows why each person is blocked.
            List<HRExportHeadObject> headDataList = getRemindHeadDataList();

            FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(String.valueOf(objects.length),
                    String.valueOf(fitPerson), String.valueOf(noFitPerson),
                    ResManager.loadKDString("人", "ProcessAffairsWarnPlugin_20", "hr-heo-formplugin", new Object[0]),
                    ResManager.loadKDString("发送登记提醒", "ProcessAffairsWarnPlugin_21", "hr-heo-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("发送提醒", "ProcessAffairsWarnPlugin_22", "hr-heo-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("批量提醒登记", "ProcessAffairsWarnPlugin_23", "hr-heo-formplugin",
                            new Object[0]),
                    exportDataList, headDataList,
                    "kd.hr.heo." + "formplugin.web.register.SendRemindShowPage", "allSendRemind", isRemind);
            formShowParameter.setCaption(ResManager.loadKDString("发送登记提醒确认",
                    "ProcessAffairsWarnPlugin_24", "hr-heo-formplugin", new Object[0]));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));

            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The page cache value read next was written by sendMessageToTsp on the most recent
        // reminder click.
        super.confirmCallBack(messageBoxClosedEvent);
        // The card has no row selection: the ids are those the reminder button asked about.
        List<Long> remindIds = JSON.parseArray(getPageCache().get("remindIds"), Long.class);
        // 回调标识
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "remind" callback set by sendRemind is handled; other ids fall through
        // unchanged.
        switch (callBackId) {
            case "remind":
                // A No answer sends nothing, and the cached ids stay until the next reminder click
                // overwrites them.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    Object[] objects = remindIds.toArray();
                    sendTSPRemind(objects);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 登记发送提醒
     *
     * @param objects
     */
    private void sendTSPRemind(Object[] objects) {
        // In this class it is reached only after the single-person confirm, which is why only the
        // first id and the first record are used below.
        DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(objects);
        // 调用TSP接口发送
        Map<String, String> result = SendMessage.sendShortMassageRemind(objects);
        // The result map is keyed by the id as a string; only the value "success" counts as sent,
        // and any other value is shown as the error text. The footprint record below is saved
        // whether or not sending succeeded.
        if (StringUtils.equals(result.get(objects[0].toString()), "success")) {
            // 更新是否逾期字段
            dynamicObjects[0].set("remindDate", new Date());
            PreEnrollServiceHelper.updateIsoverdue(dynamicObjects[0]);
            // The success message is shown only after the record update call has returned.
            getView().showSuccessNotification(ResManager.loadKDString("登记提醒成功！", "PreEnrollRegisterList_52",
                    "hr-heo-formplugin", new Object[0]));
        } else {
            // 发送失败 直接返回结果中信息
            getView().showErrorNotification(result.get(objects[0].toString()));
        }
        // 足迹 添加记录
        FootPrintRecodeServiceHelper.saveBPRecord(objects, "1100", "1");
    }
}
