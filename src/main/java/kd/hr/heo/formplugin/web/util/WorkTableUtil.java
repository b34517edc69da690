/*
 * Static helpers shared by the onboarding worktable and its cards. They read the worktable's two
 * multi-select organisation fields (adminorg, hrbus) and fall back to the user's permitted
 * organisations when a field is empty. The result is turned into list filters, page-open
 * parameters or chart parameters. Admin-org selections are narrowed by getIntersection to
 * permitted organisations that are also subordinates of the chosen ones. checkBelongPage opens the
 * page that matches an onboarding record's status, and setPreEnrollListFilter copies values from a
 * "list" custom parameter into filter defaults; nothing is kept between calls.
 */
package kd.hr.heo.formplugin.web.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.PreOeStateServiceHelper;

public class WorkTableUtil {
    /**
     * Model keys of the two multi-select organisation fields; every org-reading method here reads
     * these keys from the view it is given.
     */
    private static final String KEY_ADMINORG = "adminorg";
    private static final String KEY_HRBUS = "hrbus";

    /**
     * 根据预入职状态打开对应的单据页面
     *
     * @param view
     * @param id
     */
    public static void checkBelongPage(IFormView view, Long id) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdprocedures");
        QFilter filterId = new QFilter("id", "=", id);
        QFilter[] filters = {filterId};
        // Loads only the id and the status reference; a missing record ends the method without
        // opening anything.
        DynamicObject dynamicObject = baseServiceHelper.queryOne("id,preenrollstatus", filters);
        if (null != dynamicObject) {
            String personName = EnrollPersonInfoServiceHelper.getPersonName(id);
            // The status id is read as a String while the group ids are Longs, so each Long is
            // compared through toString.
            String preenrollStatusId = dynamicObject.getString("preenrollstatus.id");
            // Status ids grouped under code "1030"; a match opens the enrollment handle bill in
            // view mode, with the record id passed as the person parameter.
            Long[] preEnrollStatusArray = PreOeStateServiceHelper.getPreOeState("1030");
            for (Long statusId : preEnrollStatusArray) {
                if (HRStringUtils.equals(statusId.toString(), preenrollStatusId)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    // 打开入职单据页面
                    showParameter.setFormId("heo_enrollhandlebill");
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 人员id作为自定义参数传过去，用于获取单据界面
                    showParameter.setCustomParam("person", id + "");
                    showParameter.setCaption(ResManager.loadKDString("入职单据", "WorkTableUtil_0", "hr-heo-formplugin", new Object[0]) + " - " + personName);
                    view.showForm(showParameter);
                    break;
                }
            }

            // This check runs independently of the loop above, so a status found in both groups
            // opens both pages, and a status in neither opens nothing.
            Long[] proceduresStatusArray = PreOeStateServiceHelper.getPreOeState("1010");
            for (Long statusId : proceduresStatusArray) {
                if (HRStringUtils.equals(statusId.toString(), preenrollStatusId)) {
                    // 打开预入职单据详情页（查看）
                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.setFormId("heo_onbrdbilledit");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("model", "view");
                    showParameter.setCustomParam("source", "clkListName");
                    // Here the record id is the primary key of the pre-onboarding edit form rather
                    // than a custom parameter.
                    showParameter.setPkId(id + "");
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("预入职单据", "WorkTableUtil_1", "hr-heo-formplugin", new Object[0]) + " - " + personName);
                    view.showForm(showParameter);
                    break;
                }
            }
        }
    }

    /**
     * 入转调保待办跳转到入转调保列表携带查询条件过滤
     *
     * @param formView 前置页面
     * @param conditon 增加条件
     * @return 条件
     */
    public static Map<String, Object> getOpenPageCondition(IFormView formView, String conditon, String pageKey) {

        // Maps list filter field names to default values; each value is a List because
        // setPreEnrollListFilter reads every entry as a List.
        Map<String, Object> map = new HashMap<>(16);
        // 入职状态
        map.put("enrollstatus", Collections.singletonList("1"));
        // 状态
        map.put("preenrollstatus.preenrollstatusid", Collections.singletonList(conditon));

        List<String> hrBuList = new ArrayList<>();
        List<String> adminOrgList = new ArrayList<>();
        // 获取加载后的组织
        DynamicObjectCollection adminOrgColl = (DynamicObjectCollection) formView.getModel().getValue(KEY_ADMINORG);
        // The list is only filled when the field has selections, so getAdminiOrg's permission
        // fallback is not reached from here and an empty field leaves an empty list.
        if (null != adminOrgColl && !adminOrgColl.isEmpty()) {

            getAdminiOrg(formView).stream().forEach(x -> adminOrgList.add(String.valueOf(x)));
        }
        DynamicObjectCollection hrBuColl = (DynamicObjectCollection) formView.getModel().getValue(KEY_HRBUS);
        if (null != hrBuColl && !hrBuColl.isEmpty()) {

            // pageKey only matters for getHrBu's permission fallback; with selections present, the
            // selected ids come back unchanged.
            getHrBu(formView, pageKey).stream().forEach(x -> hrBuList.add(String.valueOf(x)));
        }

        // Both lists are always put, and each is empty when its field was blank.
        map.put("org.name", hrBuList);
        map.put("aadminorg.name", adminOrgList);

        return map;
    }

    /**
     * 获取行政组织
     * 行政组织为空 获取行政组织有权限的所有数据
     * 行政组织有填写 取填写的数据
     * @param formView
     * @return
     */
    public static List<Object> getAdminiOrg(IFormView formView) {

        List<Object> adminiOrgList;
        DynamicObjectCollection adminiOrgObjColl = (DynamicObjectCollection) formView.getModel().getValue(KEY_ADMINORG);

        if (null != adminiOrgObjColl && !adminiOrgObjColl.isEmpty()) {
            //获取页面加载后的行政组织与行政组织有权限的交集

            adminiOrgList = getIntersection(getMutilFieldId(adminiOrgObjColl));
        } else {
            // 获取行政组织有权限的所有数据
            adminiOrgList = HEOPersonInfoServiceHelper.getInstance().getOrgListFromPermFilesByCache();
        }

        return adminiOrgList;
    }

    /**
     * 获取人力业务组织
     * 若页面人力业务组织未填写，则取有权限的数据
     * 页面填写，则取填写数据
     * @param formView
     * @return
     */
    public static List<Object> getHrBu(IFormView formView, String pageKey) {

        List<Object> orgList;
        //页面人力业务组织
        DynamicObjectCollection hrBuObjColl = (DynamicObjectCollection) formView.getModel().getValue(KEY_HRBUS);

        if (null != hrBuObjColl && !hrBuObjColl.isEmpty()) {
            // Selected business units are used as chosen, with no check against permissions,
            // unlike the admin-org path.
            orgList = getMutilFieldId(hrBuObjColl);
        } else {
            //有权限的人力业务组织
            orgList = new ArrayList<>();
            // Casts the value of the page's main-org permission QFilter to a Set and copies it
            // into a new list; a non-Set value would fail the cast.
            orgList.addAll((Set) HEOPersonInfoServiceHelper.getInstance().getMainOrgFilter(pageKey).getValue());
        }

        return orgList;
    }

    /**
     * 获取行政组织的交集
     * 取有权限的行政组织与所选行政组织下属组织的交集。
     *
     * @param adminOrgList
     * @return
     */
    public static List<Object> getIntersection(List<Object> adminOrgList) {

        // 获取行政组织有权限的所有数据
        List<Object> orgIdList = HEOPersonInfoServiceHelper.getInstance().getOrgListFromPermFilesByCache();

        // Both sides are mapped to String so that Long and String ids compare equal. For example,
        // permitted [1, 2, 3] and subordinates ["2", "3", "9"] yield ["2", "3"].
        List<Object> adminOrgIdStrList = orgIdList.stream().map(String::valueOf).collect(Collectors.toList());

        // 获取行政组织的下属组织
        List<Object> subAdminOrgList = (List) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService", "getSubAdminOrgList", new Object[]{adminOrgList, "1"});

        List<Object> subAdminOrgStrList = subAdminOrgList.stream().map(String::valueOf).collect(Collectors.toList());
        // 交集
        return adminOrgIdStrList.stream().filter(subAdminOrgStrList::contains).collect(Collectors.toList());
    }


    /**
     * 取页面行政组织 人力业务组织的过滤条件
     *
     * @param hrBuField 人力业务组织过滤字段
     * @param orgField  行政组织过滤字段
     * @return
     */
    public static List<QFilter> getWorktableCondition(IFormView view, String hrBuField, String orgField) {

        // 行政组织、人力业务组织
        DynamicObjectCollection adminiOrgObjColl = (DynamicObjectCollection) view.getModel().getValue(KEY_ADMINORG);
        DynamicObjectCollection hrBuObjColl = (DynamicObjectCollection) view.getModel().getValue(KEY_HRBUS);
        List<QFilter> qfList = new ArrayList<>();

        // Always returns exactly two filters, business unit first and admin org second; an empty
        // field falls back to permitted orgs instead of dropping the condition.
        if (null != hrBuObjColl && !hrBuObjColl.isEmpty()) {
            qfList.add(new QFilter(hrBuField, "in", getMutilFieldId(hrBuObjColl)));
        } else {
            //有权限的人力业务组织
            qfList.add(new QFilter(hrBuField, "in",HEOPersonInfoServiceHelper.getInstance().getMainOrgFilter("heo_onbrdbill").getValue()));
        }
        if (null != adminiOrgObjColl && !adminiOrgObjColl.isEmpty()) {

            qfList.add(new QFilter(orgField, "in", getIntersection(getMutilFieldId(adminiOrgObjColl))));

        } else {
            //有权限的行政组织
            List<Object> orgIdList = HEOPersonInfoServiceHelper.getInstance().getOrgListFromPermFilesByCache();
            qfList.add(new QFilter(orgField, "in", orgIdList));
        }
        return qfList;
    }


    /**
     * 获取id集合
     *
     * @param collection
     * @return
     */
    public static List<Object> getMutilFieldId(DynamicObjectCollection collection) {
        List<Object> idList = new ArrayList<>();
        // Reads fbasedataid_id of each row of a multi-select basedata collection as a String; an
        // empty collection gives an empty list, and duplicates are kept.
        for (DynamicObject dynamicObject : collection) {
            idList.add(dynamicObject.getString("fbasedataid_id"));
        }
        return idList;
    }

    /**
     * @param worktableView  待办界面
     * @param chartCardView  图表卡片界面
     * @return Map<String, Object>
     */
    public static Map<String, Object> getChartCondition(IFormView worktableView, IFormView chartCardView) {
        // Every key is preset, null by default, so the chart page always receives the same keys.
        // Org keys are filled only when the worktable has selections, and unlike the list filters
        // there is no permission fallback.
        Map<String, Object> params = new HashMap<>(16);
        params.put("mainKey", "heo_chartstatistics");
        params.put("bdorganscope", null);
        params.put("hrbu", null);
        params.put("dtstartdate", null);
        params.put("dtenddate", null);

        DynamicObjectCollection adminiOrgObjColl = (DynamicObjectCollection) worktableView.getModel().getValue(KEY_ADMINORG);
        DynamicObjectCollection hrBuObjColl = (DynamicObjectCollection) worktableView.getModel().getValue(KEY_HRBUS);

        if (null != hrBuObjColl && !hrBuObjColl.isEmpty()) {
            params.put("hrbu", getMutilFieldId(hrBuObjColl));
        }
        if (null != adminiOrgObjColl && !adminiOrgObjColl.isEmpty()) {
            params.put("bdorganscope", getMutilFieldId(adminiOrgObjColl));
        }

        IDataModel iDataModel = chartCardView.getModel();
        String cmbTimeScopev = (String) chartCardView.getModel().getValue("cmbtimescope");
        // The date range comes from the chart card's time-scope field, resolved against the
        // current date; index 0 is taken as the start and index 1 as the end.
        List<String> dataList = PersonInfoChartUtil.getDateScope(new Date(), cmbTimeScopev, iDataModel);
        if (null != dataList && dataList.size() > 0) {

            params.put("dtstartdate", dataList.get(0));
            params.put("dtenddate", dataList.get(1));
        }

        return params;

    }

    /**
     * 待办日期取自图表卡片统一传给图表界面
     *
     * @param params
     */
    public static void getChartCardCondition(IFormView view, Map<String, Object> params) {

        // Mutates the caller's map instead of returning one; dates are reset to null first, so a
        // scope that yields no range clears older values.
        params.put("dtstartdate", null);
        params.put("dtenddate", null);
        IDataModel iDataModel = view.getModel();
        String cmbTimeScopev = (String) view.getModel().getValue("cmbtimescope");
        List<String> dataList = PersonInfoChartUtil.getDateScope(new Date(), cmbTimeScopev, iDataModel);
        if (null != dataList && dataList.size() > 0) {

            params.put("dtstartdate", dataList.get(0));
            params.put("dtenddate", dataList.get(1));
        }

    }

    /**
     * 入转调保办理列表
     *
     * @param formShowParameter
     * @param commFilter
     */
    public static void setEnrollProceduresListFilter(FormShowParameter formShowParameter, CommonFilterColumn commFilter) {

        setPreEnrollListFilter(formShowParameter, commFilter);
    }

    /**
     * 入转调保单据、注册
     *
     * @param formShowParameter
     * @param commFilter
     */
    public static void setPreEnrollRegisterListFilter(FormShowParameter formShowParameter, CommonFilterColumn commFilter) {

        setPreEnrollListFilter(formShowParameter, commFilter);
    }


    /**
     * 设置入转调保列表过滤
     * @param formShowParameter
     * @param commFilter
     */
    public static void setPreEnrollListFilter(FormShowParameter formShowParameter, CommonFilterColumn commFilter) {

        String fieldName = commFilter.getFieldName();
        // Expects "list" to map filter field names to Lists of values, the shape
        // getOpenPageCondition builds. A missing or empty map, or a field without an entry, leaves
        // the defaults untouched; a non-List value fails the cast.
        Map<String, Object> paramMap = (Map<String, Object>) formShowParameter.getCustomParam("list");
        if (null != paramMap && !paramMap.isEmpty()) {
            List<Object> list = (List<Object>) paramMap.get(fieldName);
            if (list != null) {
                commFilter.setDefaultValues(list);
            }
        }
    }
}
