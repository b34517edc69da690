/*
 * Form logic for a bill edit page that narrows F7 lookup lists, reacts to field changes and checks
 * save and modify operations. registerListener attaches this plugin to eight basedata controls,
 * and beforeF7Select then filters each one's list. Field changes go through propertyChanged to one
 * shared PropChangedCommonPlugin instance, which also supplies the job level and grade filters and
 * the field-enabling rules. On each operation, beforeDoOperation first checks the stored status.
 * On save it then runs the local checks and finally calls the pre-entry validation service, which
 * can block the save or only warn.
 */
package kd.hr.heo.formplugin.web.register;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.other.dataservice.JobScmServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.heo.common.util.HEOValidateHelper;
import kd.hr.heo.formplugin.web.stdonbrd.PropChangedCommonPlugin;

public class PrepareBillCommon extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(PrepareBillCommon.class);

    /**
     * One helper instance per plugin; field enabling, job level and grade filters and most change
     * reactions are delegated to it.
     */
    private PropChangedCommonPlugin propChangedCommon = new PropChangedCommonPlugin();
    private static final String KEY_JOB = "ajob";
    private static final String KEY_LABORRELSTATUS = "alaborrelstatus";
    private static final String KEY_ONBRDTYPE = "onbrdtype";
    private static final String KEY_CERTIFICATETYPE = "certificatetype";
    /**
     * Basedata numbers that the labor relation status list (either of the first two) and the
     * onboarding type list are restricted to.
     */
    private static final String LABORRELSTATUS_NUMBER_REG = "10102020_S";
    private static final String LABORRELSTATUS_NUMBER_USE = "10102010_S";
    private static final String ENROLLTYPE_NUMBER_REG = "1010_S";
    /**
     * 给员工办理入职时，用于限制大库劳动关系类型
     **/
    public static final String REGEMP_NUMBER = "101010_S";
    public static final String KEY_EMPLOYEEMENTTYPE = "alaborreltype";
    private static final String KEY_JOB_LEVEL = "ajoblevel";
    private static final String KEY_JOB_GRADE = "ajobgrade";
    private static final String KEY_JOB_SCM_ORG = "ajobscmorg";
    private static final String KEY_JOB_SCM = "ajobscm";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_HR_HEO_FORMPLUGIN = "hr-heo-formplugin";

    @Override
    public void afterBindData(EventObject e) {
        // After data is bound, the helper recomputes which fields are enabled from the values just
        // loaded.
        propChangedCommon.setFieldEnable(this.getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key must name a BasedataEdit control, because addListtenerByControlKey casts to
        // that type; the job scheme field itself gets no listener.
        addListtenerByControlKey(KEY_JOB);
        addListtenerByControlKey(KEY_JOB_LEVEL);
        addListtenerByControlKey(KEY_JOB_GRADE);
        addListtenerByControlKey(KEY_LABORRELSTATUS);
        addListtenerByControlKey(KEY_CERTIFICATETYPE);
        addListtenerByControlKey(KEY_EMPLOYEEMENTTYPE);
        addListtenerByControlKey(KEY_ONBRDTYPE);
        addListtenerByControlKey(KEY_JOB_SCM_ORG);
    }

    private void addListtenerByControlKey(String key) {
        // An empty key is ignored, and a control missing from the form returns null, so nothing is
        // registered for it.
        if (HRStringUtils.isEmpty(key)) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(key);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The property name picks the case, so these keys must equal the control keys registered
        // in registerListener.
        String fieldKey = event.getProperty().getName();
        ListShowParameter lShowParameter = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case KEY_JOB:
                DynamicObject jobScmDy = (DynamicObject) getModel().getValue(KEY_JOB_SCM);
                // When a job scheme is chosen, its id is passed as the selectedRowIds custom
                // parameter. For example, scheme id 42 sends "42". Without a scheme, no parameter
                // is set.
                if (jobScmDy != null) {
                    lShowParameter.setCustomParam("selectedRowIds", String.valueOf(jobScmDy.getLong("id")));
                }
                break;
            case KEY_JOB_LEVEL:
            case KEY_JOB_GRADE:
                IFormView view = getView();
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>();
                // The level or grade filter is built by the helper from the current view values. A
                // new ListFilterParameter replaces any filter the list already had.
                qFilters.add(HRStringUtils.equals(fieldKey, KEY_JOB_LEVEL) ? propChangedCommon.getJobLevelFilters(view) : propChangedCommon.getJobGradeFilters(view));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                break;
            case KEY_EMPLOYEEMENTTYPE: // 置劳动关系类型--员工入职
                // In this case and the ones below, the filter is written into the list's existing
                // ListFilterParameter through setFilter.
                QFilter filter = new QFilter(KEY_NUMBER, "=", REGEMP_NUMBER);
                lShowParameter.getListFilterParameter().setFilter(filter);
                break;
            //置劳动关系状态
            case KEY_LABORRELSTATUS:
                QFilter statusFilter = new QFilter(KEY_NUMBER, "=", LABORRELSTATUS_NUMBER_REG);
                // A row matches if its number equals either status number.
                statusFilter.or(new QFilter(KEY_NUMBER, "=", LABORRELSTATUS_NUMBER_USE));
                lShowParameter.getListFilterParameter().setFilter(statusFilter);
                break;
            //办理类型
            case KEY_ONBRDTYPE:
                QFilter enrollTypeFilter = new QFilter(KEY_NUMBER, "=", ENROLLTYPE_NUMBER_REG);
                lShowParameter.getListFilterParameter().setFilter(enrollTypeFilter);
                break;
            //证件类型
            case KEY_CERTIFICATETYPE:
                String identify = "1";
                // isidentity is compared with the string "1".
                QFilter certificateTypeFilter = new QFilter("isidentity", "=", identify);
                lShowParameter.getListFilterParameter().setFilter(certificateTypeFilter);
                break;
            case KEY_JOB_SCM_ORG:
                QFilter ajobScmOrgFilter = JobScmServiceHelper.getJobScmOrgFilters();
                lShowParameter.getListFilterParameter().setFilter(ajobScmOrgFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 判断单据是否可以修改
        billStatusManage(args);
        // 判断操作是否为保存
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the save operation runs the checks below. The status check above runs for every
        // operation.
        if (HRStringUtils.equals("save", formOperate.getOperateKey())) {
            int time = (int) getModel().getValue("probationtime");
            // Any probation time above 10000 cancels the save; 10000 itself passes.
            if (time > 10000) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("试用期限不合法!", "PrepareBillCommon_0", KEY_HR_HEO_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }

            // 校验岗位和职位必填一个
            DynamicObject job = (DynamicObject) getModel().getValue("ajob");
            DynamicObject position = (DynamicObject) getModel().getValue("aposition");
            // Either job or position is enough; the save is cancelled only when both are empty.
            if (job == null && position == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("岗位与职位至少填写一个！", "PrepareBillCommon_1", KEY_HR_HEO_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }

            // 转正后生效的校验
            if (propChangedCommon.isEffectAfterRegularDate(this.getView())) {
                args.setCancel(true);
                return;
            }
            // Org and onboarding type are read without a null check, so both must be filled before
            // a save reaches this point.
            DynamicObject hrbu = (DynamicObject) this.getModel().getValue("org");
            String buId = hrbu.getString("id");
            DynamicObject onbrdType = (DynamicObject) this.getModel().getValue("onbrdtype");
            String typeId = onbrdType.getString("id");
            String mobile = (String) this.getModel().getValue("mobile");
            String email = (String) this.getModel().getValue("email");
            DynamicObject certificateTypeObject = (DynamicObject) this.getModel().getValue("certificatetype");
            String certificateNumber = (String) this.getModel().getValue("certificatenumber");
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            String gender = (String) this.getModel().getValue("gender");
            DynamicObject adminorgObject = (DynamicObject) this.getModel().getValue("aadminorg");
            DynamicObject businessPersonObject = (DynamicObject) this.getModel().getValue("businessperson");
            DynamicObject employmentTypeObject = (DynamicObject) this.getModel().getValue("alaborreltype");
            Date enrolldate = (Date) this.getModel().getValue("effectdate");
            DynamicObject aenterprise = (DynamicObject) this.getModel().getValue("aenterprise");

            // Request for the validation service: the bill id, org id, onboarding type id, the NEW
            // segment, and under "dataMap" the bill data keyed by entity name.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("personId", getModel().getValue("id"));
            hashMap.put("org", buId);
            hashMap.put("typeId", typeId);
            hashMap.put("segment", SegmentEnum.NEW.getName());

            Map<String, Object> dataMap = new HashMap<>();

            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdbill");
            // An empty heo_onbrdbill object is filled with this form's values, so the service
            // receives the data in that entity's shape.
            DynamicObject infoObject = baseServiceHelper.generateEmptyDynamicObject();
            infoObject.set("mobile", mobile);
            infoObject.set("email", email);
            infoObject.set("certificatetype", certificateTypeObject);
            infoObject.set("certificatenumber", certificateNumber);
            infoObject.set("name", name);
            infoObject.set("gender", gender);
            infoObject.set("aadminorg", adminorgObject);
            infoObject.set("businessperson", businessPersonObject);
            infoObject.set("alaborreltype", employmentTypeObject);
            infoObject.set("effectdate", enrolldate);
            infoObject.set("aenterprise", aenterprise);
            infoObject.set("onbrdtype", onbrdType);

            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            dynamicObjectCollection.add(infoObject);
            dataMap.put("heo_onbrdbill",dynamicObjectCollection);
            hashMap.put("dataMap", dataMap);

            //校验逻辑
            IPreEntryValidateService validateService = PreEntryValidateFactory.getPreEntryValidateService();
            try {
                boolean isStrong = false;
                // Each result entry may carry "msg", "level" and "isQuit".
                List<Map<String, Object>> resultList = validateService.getNewEntryCheckResult(hashMap);
                if (!resultList.isEmpty()){
                    StringBuilder massage = new StringBuilder();
                    for (Map<String,Object> map: resultList){
                        // Entries without a message are skipped entirely, even if their level is
                        // strong. An entry with a message must also have a level, because toString
                        // is called on it.
                        if (map.get("msg") != null){
                            massage.append(map.get("msg")).append(',');
                            // Only a strong entry whose isQuit is not "Y" blocks the save. For
                            // example, {msg A, strong, isQuit Y} plus {msg B, weak} gives "A,B" as
                            // a tip, and the save continues.
                            if (HRStringUtils.equals(map.get("level").toString(), "strong") && !"Y".equals(map.get("isQuit"))) {
                                isStrong = true;
                            }
                        }
                    }
                    if (massage.length() != 0) {
                        // Drops the trailing comma that the loop appended after the last message.
                        massage.deleteCharAt(massage.lastIndexOf(","));
                        if (isStrong){
                            this.getView().showErrorNotification(massage.toString());
                            args.setCancel(true);
                        }else{
                            this.getView().showTipNotification(massage.toString());
                        }
                    }
                }
            } catch (HEOValidateException e) {
                logger.error(e);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Superclass handling runs first, and then this plugin routes the change by property name.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        IFormView view = this.getView();
        switch (propertyName) {
            case "aadminorg":
                // The admin org is applied first, and the workplace is recomputed after it.
                propChangedCommon.changeAdminorg(view, changeDatas);
                propChangedCommon.changeWorkPlace(view);
                break;
            case "regulardata":
                // The boolean result is ignored; the call is made for what the helper does to the
                // view.
                propChangedCommon.isEffectAfterRegularDate(view);
                break;
            case "hasprobationperiod":
                propChangedCommon.changeHasProbation(view);
                break;
            case "mobile":
                checkMobile(view);
                break;
            case "ajob":
                propChangedCommon.changeJob(view);
                break;
            case "ajobscm":
                propChangedCommon.changeJobScm(view);
                break;
            case "ajobscmorg":
                propChangedCommon.changeJobScmOrg(view);
                break;
            case "aposition":
                propChangedCommon.changePosition(e, view);
                break;
            case "teacher":
                propChangedCommon.changeTeacher(view);
                break;
            case "alaborrelstatus":
                propChangedCommon.changeLaborStatus(view);
                break;
            case "effectdate":
                // This case has no break and falls into default, which only breaks.
                changeEffectDate(view);
            default:
                break;
        }
        // 变化了 试用期限 事件
         propChangedCommon.changeProbationTime(e, view);
    }

    private void changeEffectDate(IFormView view) {
        IDataModel model = view.getModel();
        Date date = (Date) model.getValue("effectdate");
        // A cleared date does nothing: no warning and no new number.
        if (date == null) return;

        // 转正后生效的校验
        if (propChangedCommon.isEffectAfterRegularDate(view)) return;

        // Warns only when the chosen date is before the current time minus one day. The date is
        // still kept.
        if (HRDateTimeUtils.dayBefore(date, HRDateTimeUtils.addDay(new Date(), -1L))) {
            view.showTipNotification(ResManager.loadKDString("入职日期早于当前日期，请慎重选择", "PrepareBillCommon_2", KEY_HR_HEO_FORMPLUGIN, new Object[0]));
        }

        // 申请单编号
        String number = NumberGenerater.getInstance().generaterNextNumber(date, "YRZ");
        model.setValue("barcode", number);
    }

    private void checkMobile(IFormView view) {
        IDataModel model = view.getModel();
        String mobile = (String) model.getValue("mobile");
        // An empty mobile is not validated.
        if (HRStringUtils.isEmpty(mobile)) return;

        // Runs the validatePhoneHEO rule with the bill's primary key and the entered mobile.
        HEOValidateHelper.validate(view, "validatePhoneHEO",
                model.getDataEntity().getPkValue(), mobile);
    }

    /**
     * Blocks save and modify once the stored bill has moved past the statuses that allow editing.
     */
    private void billStatusManage(BeforeDoOperationEventArgs eventArgs) {
        // 获取单据模型
        BillModel dataModel = (BillModel) getModel();
        // 主键ID从单据模型中取
        long pkId = (Long) dataModel.getPKValue();
        // A primary key of 0 means the bill has not been stored yet, so there is no status to
        // check.
        if (pkId == 0L) return;
        DynamicObject dynamicObject = PrepareEnrollServiceHelper.getDataById(pkId, "preenrollstatus");
        if (dynamicObject == null) return;
        String enrollStatus = dynamicObject.getString("preenrollstatus.preenrollstatusid");
        // Statuses 1030, 1040 and 1050 allow editing. Any other stored status leads to the code
        // below.
        if ("1030".equals(enrollStatus) || "1040".equals(enrollStatus) || "1050".equals(enrollStatus)) return;
        FormOperate formOperate = (FormOperate) eventArgs.getSource();
        String operateType = formOperate.getOperateKey();
        switch (operateType) {
            // Only save and modify are cancelled. Other operations continue.
            case "save":  // 保存
                eventArgs.setCancel(true);
                break;
            case "modify": // 修改
                eventArgs.setCancel(true);
                break;
            default:
                break;
        }
        // The error is shown for every operation that reaches here, including ones that are not
        // cancelled.
        this.getView().showErrorNotification(ResManager.loadKDString("当前人员已经进入入职办理环节", "PrepareBillCommon_4", KEY_HR_HEO_FORMPLUGIN, new Object[0]));
    }

    /**
     * Cascades enabling from job scheme to job to level and grade. With no scheme, all three are
     * disabled and cleared. With a scheme but no job, only the job is enabled, and level and grade
     * are disabled and cleared. When both are set, all three are enabled.
     */
    public void jobController(IFormView view) {
        IDataModel model = view.getModel();
        Object jobScmObj = model.getValue(KEY_JOB_SCM);
        if (ObjectUtils.isEmpty(jobScmObj)) {
            view.setEnable(Boolean.FALSE, KEY_JOB, KEY_JOB_LEVEL, KEY_JOB_GRADE);
            model.setValue(KEY_JOB, null);
            model.setValue(KEY_JOB_LEVEL, null);
            model.setValue(KEY_JOB_GRADE, null);
        } else {
            if (ObjectUtils.isEmpty(model.getValue(KEY_JOB))) {
                view.setEnable(Boolean.TRUE, KEY_JOB);
                view.setEnable(Boolean.FALSE, KEY_JOB_LEVEL, KEY_JOB_GRADE);
                model.setValue(KEY_JOB_LEVEL, null);
                model.setValue(KEY_JOB_GRADE, null);
            } else {
                view.setEnable(Boolean.TRUE, KEY_JOB, KEY_JOB_LEVEL, KEY_JOB_GRADE);
            }
        }
    }
}
