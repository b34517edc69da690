/*
 * Drives the internship bill form: it checks and stamps fields around the save and
 * submit-and-effect operations, keeps dependent fields in step while the user edits, fills a bill
 * from stored contact, person, tutor and internship records, and opens modal follow-up forms.
 * Submit-and-effect runs in stages: the donothing_effectbtn operation re-runs the save checks in
 * afterDoOperation, showSummitEffect asks for confirmation under KEY_CONFIRM_EFFECT,
 * confirmCallBack sends an OK or Yes to summitEffect, and that invokes submiteffect, whose branch
 * in beforeDoOperation stamps fields and first saves a bill that is not yet stored. Any operation
 * other than close and refresh is cancelled when the helper returns a stored enroll or audit
 * status that differs from the one on screen. The internship number comes from a code rule:
 * binding only reads a preview of it, and setFieldValue draws and uses it up while the bill is not
 * yet stored.
 */
package kd.hr.heo.formplugin.web.internship;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.heo.business.basedata.InternShipBillHelper;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.factory.InternShipFactory;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;
import kd.hr.heo.common.util.HEOFormatUtils;
import kd.hr.heo.formplugin.web.stdonbrd.StdOnbrdCommon;

/**
 * 实习单表单插件
 */
public class InternShipBillPlugin extends AbstractFormPlugin {

    /**
     * Callback id that ties the submit-and-effect confirmation box in showSummitEffect to the
     * branch in confirmCallBack; both sides must use this same value.
     */
    private static final String KEY_CONFIRM_EFFECT = "confirm_effect";

    private static final Log logger = LogFactory.getLog(InternShipBillPlugin.class);

    /**
     * Each PAGE_ constant is used twice: as the form id of the modal page that is opened and as
     * the key of its close callback.
     */
    private static final String PAGE_ENTRY = "heo_intconfentry";

    private static final String PAGE_SIGN = "heo_intshpsign";

    private static final String PAGE_BREAKENTRY = "heo_intbreakentrylist";

    private static final String PAGE_CHGENTRYDATE = "heo_intchgentry";

    /**
     * Toolbar item key handled in itemClick; it only matches because registerListener listens on
     * the tbmain toolbar.
     */
    private static final String REFRESH = "btn_refresh";

    /**
     * Shared helper used for the re-onboarding check on save and in afterDoOperation;
     * checkFormater builds its own instance for the email and mobile duplicate checks.
     */
    private StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is never called for tbmain items, so btn_refresh
        // would do nothing.
        this.addItemClickListeners("tbmain");
    }

    /**
     * 单据操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The id is unboxed from the model value, so it must hold a Long here.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        /*
         * 校验单据状态是否已发生变化
         */
        long billId = (Long) model.getValue("id");
        // These are the statuses as loaded on screen; they are compared below with what the helper
        // returns for the stored bill, so a bill changed elsewhere since it was opened is caught.
        String entryStatus = (String) model.getValue("enrollstatus");
        String auditStatus = (String) model.getValue("auditstatus");
        // Close and refresh skip both the status check and the switch below, so a stale form can
        // still be refreshed or closed.
        if ("close".equals(formOperate.getOperateKey()) || "refresh".equals(formOperate.getOperateKey())) {
            // 刷新或关闭不校验状态是否变化
        } else {
            Map<String, String> billStatus = InternShipBillHelper.getInstance().getBillStatus(billId);
            // A null map from the helper skips the comparison; otherwise a difference in either
            // status cancels the operation with an error.
            if (billStatus != null && (!HRStringUtils.equals(billStatus.get("enrollstatus"), entryStatus) || !HRStringUtils.equals(billStatus.get("auditstatus"), auditStatus))) {
                view.showErrorNotification(ResManager.loadKDString("单据状态已发生变化，请刷新后再操作", "InternShipBillPlugin_0", "hr-heo-formplugin"));
                args.setCancel(true);
            }

            // Read before the switch because the checks and setFieldValue below write to the
            // model; the flag is put back at the end so those writes alone do not mark the form as
            // edited.
            boolean isChanged = model.getDataChanged();
            switch (formOperate.getOperateKey()) {
                case "save":

                    // Save runs three steps in order: format checks, the re-onboarding check, then
                    // field stamping; the first failure cancels the save and stops, so
                    // setFieldValue, which may draw an internship number, runs only after both
                    // checks have passed.
                    boolean isPassCheck = checkFormater();
                    if (!isPassCheck) {
                        args.setCancel(true);
                        return;
                    }

                    //保存重新入职校验以及非实习相关参数赋值
                    boolean isPass = stdOnbrdCommon.reOnbrdCheck(formOperate.getOperateKey(), this.getView(), this.getModel(), this.getPageCache());
                    if (!isPass) {
                        args.setCancel(true);
                        return;
                    }

                    setFieldValue();
                    break;
                case "submiteffect":
                    // Fields are stamped before saveBeforeEffect so that a bill saved there
                    // already carries the source, modifier, email copy and number.
                    setFieldValue();
                    saveBeforeEffect(args);
                    break;
                default:
                    break;
            }
            // Only clears the flag when the form was unchanged at the start; a form that was
            // already edited keeps its changed state.
            if (!isChanged) {
                model.setDataChanged(false);
            }
        }
    }


    /**
     * 提交并生效二次确认
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only KEY_CONFIRM_EFFECT is handled; other callback ids fall through without action.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case KEY_CONFIRM_EFFECT:
                effectConfirmCallBack(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }


    /**
     * 工具栏点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        // 刷新
        if (REFRESH.equals(itemKey)) {
            // updateView redraws the form from its model; it does not run the refresh operation
            // that beforeDoOperation exempts from the status check.
            view.updateView();
        }
    }


    /**
     * 模型数据加载后监听事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        // Saved first because the three setters below write values, and setHiddenField may fill a
        // whole bill.
        boolean isChanged = model.getDataChanged();

        // Order matters only for the flag restore below; each setter works on the model as it
        // stands after binding.
        setBaseDataEditFilter();
        setHiddenField();
        setJobScmStatus();

        //忽略上面的操作导致数据变更标识被修改的情况，保证该字段准确性
        if (!isChanged) {
            model.setDataChanged(false);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Fired for every field change; each case reads the new value back from the model instead
        // of from the event.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        //界面展示时不触发下面控件的监听
        FormShowParameter showParam = view.getFormShowParameter();
        // In view mode none of the cases run, so loading a read-only bill never clears or
        // recomputes fields.
        if (showParam.getStatus() == OperationStatus.VIEW) return;

        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // A school that is empty or has id 127030 reopens the free-text schoolrecord field and
            // clears location and college features; any other school copies its location city id
            // and collegecharact collection and locks and clears schoolrecord.
            case "school":
                //选择了系统预存学校时，原学校填写置为不可填
                if (model.getValue("school") == null
                        || ((DynamicObject) model.getValue("school")).getLong("id") == 127030) {
                    view.setEnable(Boolean.TRUE, new String[]{"schoolrecord"});
                    model.setValue("schoollocate", null);
                    model.setValue("collegecharact", null);
                } else {
                    model.setValue("schoolrecord", null);
                    view.setEnable(Boolean.FALSE, new String[]{"schoolrecord"});
                    DynamicObject schoolDy = (DynamicObject) model.getValue("school");
                    //设置学校所在地为系统预存学校所在城市
                    long locationId = schoolDy.getLong("locationcity.id");
                    model.setValue("schoollocate", locationId);
                    //系统预存学校的院校特征赋值到实习信息
                    DynamicObjectCollection charactCollection = schoolDy.getDynamicObjectCollection("collegecharact");
                    model.setValue("collegecharact", charactCollection);
                }
                break;
            case "schoolrecord":
                if (model.getValue("schoolrecord") != null) {
                    //如果手动填写学校，锁定学校字段
                    String schoolRecord = ((OrmLocaleValue) model.getValue("schoolrecord")).getLocaleValue();
                    // A record that is only spaces counts as empty, so the school field stays
                    // editable.
                    if (schoolRecord == null || "".equals(schoolRecord.trim())) {
                        view.setEnable(Boolean.TRUE, new String[]{"school"});
                    } else {
                        // Non-blank free text sets school to id 127030, the same id the school
                        // case treats as no chosen school, and locks the school field.
                        model.setValue("school", 127030L);
                        view.setEnable(Boolean.FALSE, new String[]{"school"});
                    }
                } else {
                    view.setEnable(Boolean.TRUE, new String[]{"school"});
                }
                break;
            case "atndofficer":
                // Copies the officer's number and the department name of the officer's first entry
                // row; when that entry list is empty the org field keeps its earlier value.
                if (model.getValue("atndofficer") != null) {
                    DynamicObject atndOfficer = (DynamicObject) model.getValue("atndofficer");
                    model.setValue("atndofficernum", atndOfficer.getString("number"));
                    DynamicObjectCollection entryEntity = atndOfficer.getDynamicObjectCollection("entryentity");
                    if (entryEntity.size() != 0) {
                        model.setValue("atndofficerorg", entryEntity.get(0).getString("dpt.name"));
                    }
                } else {
                    model.setValue("atndofficernum", null);
                    model.setValue("atndofficerorg", null);
                }
                break;
            // Only a change of expectenddate triggers this; changing startdate alone leaves the
            // duration fields as they were.
            case "expectenddate":
                Date startDate = (Date) model.getValue("startdate");
                Date endDate = (Date) model.getValue("expectenddate");
                if (startDate != null && endDate != null) {
                    // internshiptime holds a readable duration text and intshplength the value
                    // from getDurationToDatabase; effectdate is also reset to the start date.
                    String preciseDuration = HRDateTimeUtils.getPreciseDuration(startDate, endDate);
                    model.setValue("internshiptime", preciseDuration);
                    model.setValue("effectdate", startDate);

                    //计算实习时长
                    long daysDiff = HRDateTimeUtils.getDurationToDatabase(startDate,endDate);
                    model.setValue("intshplength",daysDiff);
                }
                break;
            case "teachermobile":
                if (model.getValue("teachermobile") != null) {
                    String teacherMobile = (String) model.getValue("teachermobile");
                    boolean mobileFlag = HEOFormatUtils.checkPhone(teacherMobile);
                    if (!mobileFlag) {
                        view.showErrorNotification(ResManager.loadKDString("手机格式有误，请重新填写.", "InternShipBillPlugin_1", "hr-heo-formplugin"));
                    }
                }
                break;
            case "teacheremail":
                if (model.getValue("teacheremail") != null) {
                    String teacherEmail = (String) model.getValue("teacheremail");
                    boolean emailFlag = HEOFormatUtils.checkEmail(teacherEmail);
                    if (!emailFlag) {
                        view.showErrorNotification(ResManager.loadKDString("邮箱格式有误，请重新填写.", "InternShipBillPlugin_2", "hr-heo-formplugin"));
                    }
                }
                break;
            case "joinschooldate":
                // Both dates must be present; the date that was just changed is the one cleared
                // when the order is wrong, so the other date the user set earlier is kept.
                if (model.getValue("graduatedate") == null || model.getValue("joinschooldate") == null) {
                    break;
                }
                //入学日期大于毕业日期，置空入学日期
                Date joinSchoolDate = (Date) model.getValue("joinschooldate");
                Date graduateDate = (Date) model.getValue("graduatedate");
                if (joinSchoolDate.getTime() > graduateDate.getTime()) {
                    view.showErrorNotification(ResManager.loadKDString("入学日期不可晚于毕业日期！", "InternShipBillPlugin_3", "hr-heo-formplugin"));
                    model.setValue("joinschooldate", null);
                }
                break;
            case "graduatedate":
                // Same rule as joinschooldate, but here the graduation date is cleared.
                if (model.getValue("graduatedate") == null || model.getValue("joinschooldate") == null) {
                    break;
                }
                //入学日期大于毕业日期，置空毕业日期
                Date graduateDate1 = (Date) model.getValue("graduatedate");
                Date joinSchoolDate1 = (Date) model.getValue("joinschooldate");
                if (joinSchoolDate1.getTime() > graduateDate1.getTime()) {
                    view.showErrorNotification(ResManager.loadKDString("入学日期不可晚于毕业日期！", "InternShipBillPlugin_3", "hr-heo-formplugin"));
                    model.setValue("graduatedate", null);
                }
                break;
            case "salstd":
                // Negative values are reset to zero; others are rounded to two places with
                // banker's rounding, e.g. 12.345 becomes 12.34 and 12.355 becomes 12.36.
                if (model.getValue("salstd") != null) {
                    BigDecimal salstd = (BigDecimal) model.getValue("salstd");
                    if (salstd.compareTo(BigDecimal.ZERO) < 0) {
                        view.showErrorNotification(ResManager.loadKDString("付薪标准不能为负数！", "InternShipBillPlugin_4", "hr-heo-formplugin"));
                        model.setValue("salstd", BigDecimal.ZERO);
                    } else {
                        BigDecimal newSalstd = salstd.setScale(2, BigDecimal.ROUND_HALF_EVEN);
                        model.setValue("salstd", newSalstd);
                    }
                }

                break;
            // Both fields share one check because each depends on the other; see
            // checkEntryDayValid.
            case "effectdate":
            case "birthday":
                checkEntryDayValid(e);//生效日期是否合理校验
                break;
            default:
                break;
        }
    }

    /**
     * 单据操作后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Each donothing_ case acts only when its operation succeeded, so a failed operation never
        // opens a dialog or confirmation.
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        IFormView view = this.getView();

        switch (formOperate.getOperateKey()) {
            case "donothing_effectbtn":
                //提交生效：操作成功后判断填写内容格式是否正确
                if (operationResult.isSuccess()) {
                    // Both checks always run, so the user may see both messages; the confirmation
                    // is shown only when both pass.
                    boolean isPassCheck = checkFormater();
                    //保存重新入职校验以及非实习相关参数赋值
                    boolean isPass = stdOnbrdCommon.reOnbrdCheck(formOperate.getOperateKey(), this.getView(), this.getModel(), this.getPageCache());
                    if (isPassCheck && isPass) {
                        showSummitEffect();
                    }
                }

                break;
            // The remaining donothing_ cases each open one modal page for this bill.
            case "donothing_btn_entry":
                //参加入职确认：操作成功后执行
                if (operationResult.isSuccess()) {
                    entryIntShp();
                }

                break;
            case "donothing_breakup":
                //解除实习关系打开列表：操作成功后执行
                if (operationResult.isSuccess()) {
                    breakUpIntShp();
                }

                break;
            case "donothing_sign":
                //签订实习协议打开列表：操作成功后执行
                if (operationResult.isSuccess()) {
                    sign();
                }

                break;
            case "donothing_chgentdate":
                //变更入职日期打开列表：操作成功后执行
                if (operationResult.isSuccess()) {
                    chgEntryDate();
                }

                break;
            case "close":
                // Refreshes the list the bill was opened from, if any, so status changes made here
                // show there.
                if (view.getParentView() instanceof IListView) {
                    ((IListView) view.getParentView()).refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called for effectdate and birthday changes; a cleared field returns at once with no check.
     */
    private void checkEntryDayValid(PropertyChangedArgs e) {
        IDataModel model = getModel();
        IFormView view = getView();
        // 生效日期<当前日期 提示
        String fieldKey = e.getProperty().getName();
        if (model.getValue(fieldKey) == null) {
            return;
        }
        // Both dates are read from the model whatever field changed; the branches below pick the
        // check by field key.
        Date entryDate = (Date) model.getValue("effectdate");
        Date birthDay = (Date) model.getValue("birthday");
        if ("effectdate".equals(fieldKey)) {
            // Compares the entry date with the current date minus one day through dayBefore; the
            // result drives the early-date tip in both sub-branches.
            boolean isComCurrDay = HRDateTimeUtils.dayBefore(entryDate, HRDateTimeUtils.addDay(new Date(), -1L));
            // Without a birthday only the early-date tip can appear; with one, the birthday checks
            // come first and the early-date tip is shown only when the 16-year check passes.
            if (birthDay == null && isComCurrDay) {
                view.showTipNotification(ResManager.loadKDString("入职日期早于当前日期，请慎重选择", "InternShipBillPlugin_5", "hr-heo-formplugin"));
            } else if (birthDay != null) {
                // 生效日期<出生日期 报错
                if (HRDateTimeUtils.dayBefore(entryDate, birthDay)) {
                    // An entry date before the birthday is an error: the entry date and every
                    // field derived from the internship dates are cleared, so no duration stays
                    // behind for a removed date.
                    view.showErrorNotification(ResManager.loadKDString("入职日期不能早于出生日期", "InternShipBillPlugin_6", "hr-heo-formplugin"));
                    model.setValue(fieldKey, null);
                    model.setValue("startdate", null);
                    model.setValue("expectenddate", null);
                    model.setValue("intshplength",null);
                    model.setValue("internshiptime",null);
                    return;
                }

                // Falling short of 16 years only shows a tip and keeps the date; the hard age
                // limit is enforced on save in checkFormater.
                boolean isSixteenValid = isEntryDateValid(Collections.singletonList(birthDay), entryDate);
                if (!isSixteenValid) {
                    view.showTipNotification(ResManager.loadKDString("入职日期早于最早法定工作年龄16岁，请慎重选择", "InternShipBillPlugin_7", "hr-heo-formplugin"));
                } else if (isComCurrDay) {
                    view.showTipNotification(ResManager.loadKDString("入职日期早于当前日期，请慎重选择", "InternShipBillPlugin_5", "hr-heo-formplugin"));
                }
            }
        } else if (entryDate != null && "birthday".equals(fieldKey)) {
            // When the birthday changes to a date after the entry date, only the birthday is
            // cleared, and the check returns before the age tip.
            if (HRDateTimeUtils.dayBefore(entryDate, birthDay)) {
                view.showErrorNotification(ResManager.loadKDString("入职日期都不能早于出生日期", "InternShipBillPlugin_8", "hr-heo-formplugin"));
                model.setValue(fieldKey, null);
                return;
            }
            boolean isSixteenEntryValid = isEntryDateValid(Collections.singletonList(birthDay), entryDate);
            if (!isSixteenEntryValid) {
                view.showTipNotification(ResManager.loadKDString("入职日期早于最早法定工作年龄16岁，请慎重选择", "InternShipBillPlugin_7", "hr-heo-formplugin"));
            }
        }
    }

    /**
     * 校验入职日期
     * 1、年龄需要大于16岁，校验逻辑为入职日大于生日顺延16年
     *
     * @param newEntryDate   入职日信息
     * @param birthdayList   出生日期列表
     * @return 入职日是否晚于所有生日顺延16年后的日期
     */
    public boolean isEntryDateValid(List<Date> birthdayList, Date newEntryDate) {
        // Both dates are turned into calendar days in the server's default zone, so the time of
        // day does not count.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate newEntryLocalDate = LocalDateTime.ofInstant(newEntryDate.toInstant(), zone).toLocalDate();
        // The entry day must be strictly after the 16th birthday: birthday 2008-05-10 gives
        // 2024-05-10, so entry on 2024-05-10 fails and 2024-05-11 passes. An empty list passes.
        return birthdayList.stream().allMatch(date -> LocalDateTime.ofInstant(date.toInstant(), zone).toLocalDate()
                .plusYears(16).isBefore(newEntryLocalDate));
    }

    //保存时格式判断
    private boolean checkFormater() {
        // Returns false at the first failed rule after showing its one message; order: teacher
        // mobile, job or position, teacher email, school dates, age, certificate, peremail
        // duplicate, mobile duplicate.
        IDataModel model = getModel();
        IFormView view = getView();
        // 校验校方老师电话号码格式是否正确
        if (model.getValue("teachermobile") == null || ((String) model.getValue("teachermobile")).trim().equals("")) {
        } else {
            // A null or blank mobile skips the format check, so the field is optional and only its
            // format is enforced.
            String teacherMobile = (String) model.getValue("teachermobile");
            boolean mobileFlag = HEOFormatUtils.checkPhone(teacherMobile);
            if (!mobileFlag) {
                view.showErrorNotification(ResManager.loadKDString("校方老师手机号码格式有误，请重新填写.", "InternShipBillPlugin_9", "hr-heo-formplugin"));
                return false;
            }
        }
        //校验岗位和职位的至少填写一个
        DynamicObject job = (DynamicObject) this.getModel().getValue("ajob");
        DynamicObject position = (DynamicObject) this.getModel().getValue("aposition");
        // Either job or position is enough; only when both are empty is the save refused.
        if (job == null && position == null) {
            view.showErrorNotification(ResManager.loadKDString("岗位与职位至少填写一个！", "InternShipBillPlugin_10", "hr-heo-formplugin"));
            return false;
        }

        // 校方老师邮箱格式校验
        if (model.getValue("teacheremail") == null || ((String) model.getValue("teacheremail")).trim().equals("")) {
        } else {
            // Like the mobile rule: blank passes, a filled value must match the email format.
            String teacherEmail = (String) model.getValue("teacheremail");
            boolean emailFlag = HEOFormatUtils.checkEmail(teacherEmail);
            if (!emailFlag) {
                view.showErrorNotification(ResManager.loadKDString("校方老师电子邮箱格式有误，请重新填写.", "InternShipBillPlugin_11", "hr-heo-formplugin"));
                return false;
            }
        }


        //入学日期大于毕业日期校验
        if (model.getValue("graduatedate") == null || model.getValue("joinschooldate") == null) {

        } else {
            // Compared in milliseconds; equal dates pass and only a join date after the graduation
            // date fails.
            Date joinSchoolDate = (Date) model.getValue("joinschooldate");
            Date graduateDate = (Date) model.getValue("graduatedate");
            if (joinSchoolDate.getTime() > graduateDate.getTime()) {
                view.showErrorNotification(ResManager.loadKDString("入学日期不可晚于毕业日期！", "InternShipBillPlugin_3", "hr-heo-formplugin"));
                return false;
            }
        }
        //就业年龄必须大于等于16岁
        int Age = (int) this.getModel().getValue("age");
        // Unlike the tip in checkEntryDayValid this is a hard stop: an age of 15 blocks the save.
        if (Age < 16) {
            view.showErrorNotification(ResManager.loadKDString("最小就业年龄必须大于等于16岁", "InternShipBillPlugin_12", "hr-heo-formplugin"));
            return false;
        }

        //证件类型、证件号码联动校验
        DynamicObject certifyTypeObject = (DynamicObject) model.getValue("certificatetype");
        String certifyNumber = (String) model.getValue("certificatenumber");
        // certifySaveCheck reads the id of the certificate type object, so the type must be set by
        // this point.
        if (!certifySaveCheck(certifyTypeObject, certifyNumber)) {
            return false;
        }

        //外部邮箱、手机号校验重复
        InternShipBillHelper billHelper = new InternShipBillHelper();
        // The bill id is passed to the duplicate checks together with the value.
        long billId = billHelper.getBillId(view);
        StdOnbrdCommon stdOnbrdCommon=new StdOnbrdCommon();
        String email = (String) model.getValue("email");
        String peremail = (String) model.getValue("peremail");
        // The peremail duplicate check runs only when peremail differs from email; setFieldValue
        // copies peremail into email on save and submit-and-effect, so after such a step an
        // unchanged peremail skips it.
        if (!HRStringUtils.equals(email, peremail)) {
            boolean valid = stdOnbrdCommon.emailSaveCheck(peremail, billId, view);
            if (!valid) {
                return false;
            }
        }
        if (!stdOnbrdCommon.mobileSaveCheck((String) model.getValue("mobile"), billId, view)) {
            return false;
        }
        return true;
    }

    /**
     * Passes the certificate type id and number to the shared format check and treats any
     * non-empty message as a failure, showing that message as the error.
     */
    private boolean certifySaveCheck(DynamicObject certifyTypeObject, String certifyNumber) {
        String msg = HEOFormatUtils.certfTypeCheck(certifyTypeObject.getString("id"), certifyNumber);
        if (!HRStringUtils.isEmpty(msg)) {
            getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    private void entryIntShp() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        long billId = (Long) model.getValue("id");
        String enrollStatus = (String) model.getValue("enrollstatus");
        // Only bills whose enrollstatus is "-2" may open the entry confirmation page; the error is
        // shown on the parent view.
        boolean canEntry = HRStringUtils.equals(enrollStatus, "-2");
        if (!canEntry) {
            view.getParentView().showErrorNotification(ResManager.loadKDString("只能选择入职状态为待生效的人员入职！", "InternShipBillPlugin_13", "hr-heo-formplugin"));
            return;
        }
        // Every page opened by the dialog helpers is modal in the _submaintab_ target and gets the
        // bill id as a one-element JSON array under selectedRowIds.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId(PAGE_ENTRY);
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(new Object[]{billId}));
        } catch (IOException e) {
            // A failed JSON conversion is only logged; the page still opens, without
            // selectedRowIds.
            logger.error(e);
        }
        // The isagreement flag is passed so the opened page knows the agreement choice of this
        // bill.
        formShowParameter.setCustomParam("isagreement", model.getValue("isagreement"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PAGE_ENTRY));
        view.showForm(formShowParameter);
    }


    /**
     * 签订实习协议
     */
    private void sign() {
        // Same opening pattern as entryIntShp but without the enroll status check.
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId(PAGE_SIGN);
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(new Object[]{model.getValue("id")}));
        } catch (IOException e) {
            logger.error(e);
        }
        formShowParameter.setCustomParam("isagreement", model.getValue("isagreement"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PAGE_SIGN));
        getView().showForm(formShowParameter);
    }

    /**
     * 解除实习关系
     */
    private void breakUpIntShp() {
        // Opens the break-up page; unlike entry and signing, no isagreement flag is passed.
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId(PAGE_BREAKENTRY);
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(new Object[]{model.getValue("id")}));
        } catch (IOException e) {
            logger.error(e);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PAGE_BREAKENTRY));
        getView().showForm(formShowParameter);
    }

    /**
     * 变更入职日期
     */
    private void chgEntryDate() {
        // Opens the change-entry-date page with only the bill id.
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId(PAGE_CHGENTRYDATE);
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(new Object[]{model.getValue("id")}));
        } catch (IOException e) {
            logger.error(e);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PAGE_CHGENTRYDATE));
        getView().showForm(formShowParameter);
    }


    /**
     * 显示生效确认提示
     */
    private void showSummitEffect() {
        String effectWord = getEffectWord();
        // Messages longer than 40 characters use the overload with a separate title and confirm
        // type; shorter ones are shown as the message alone. Both report back under
        // KEY_CONFIRM_EFFECT.
        if (effectWord.length() > 40) {
            getView().showConfirm(ResManager.loadKDString("提交并生效单据提醒", "InternShipBillPlugin_14", "hr-heo-formplugin"),
                    effectWord,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(KEY_CONFIRM_EFFECT, this));
        } else {
            getView().showConfirm(effectWord,
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_CONFIRM_EFFECT, this));
        }
    }

    /**
     * Builds one sentence from name, empnumber, effect date in yyyy-MM-dd, admin org name, the
     * position name or else the job name, and the labor relation type name.
     */
    private String getEffectWord() {
        StringBuilder effectWord = new StringBuilder();
        Date effectDate = (Date) this.getModel().getValue("effectdate");
        DynamicObject adminObject = (DynamicObject) this.getModel().getValue("aadminorg");
        DynamicObject positionObject = (DynamicObject) this.getModel().getValue("aposition");
        DynamicObject jobObject = (DynamicObject) this.getModel().getValue("ajob");
        // An empty job name stays empty, so the text ends in a bare dash after the org when
        // neither position nor job is set.
        String jobName = "";
        if (jobObject != null) {
            jobName = jobObject.getString("name");
        }
        DynamicObject laborrelTypeObject = (DynamicObject) this.getModel().getValue("alaborreltype");
        effectWord = effectWord
                .append(this.getModel().getValue("name"))
                .append(ResManager.loadKDString("(实习编号", "InternShipBillPlugin_15", "hr-heo-formplugin"))
                .append(this.getModel().getValue("empnumber"))
                .append(ResManager.loadKDString(")将在", "InternShipBillPlugin_16", "hr-heo-formplugin"))
                .append(HRDateTimeUtils.format(effectDate, "yyyy-MM-dd"))
                .append(ResManager.loadKDString("入职到", "InternShipBillPlugin_17", "hr-heo-formplugin"))
                .append(adminObject.getString("name"))
                .append('-')
                .append(positionObject != null ? positionObject.getString("name") : jobName)
                .append(ResManager.loadKDString("，用工关系类型为", "InternShipBillPlugin_18", "hr-heo-formplugin"))
                .append(laborrelTypeObject.getString("name"))
                .append(ResManager.loadKDString("，请再次确认！", "InternShipBillPlugin_19", "hr-heo-formplugin"));
        return effectWord.toString();
    }


    /**
     * 生效二次确认回调
     *
     * @param messageBoxClosedEvent
     */
    private void effectConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only OK or Yes go on; closing or cancelling the box leaves the bill as it was.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK
                || messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            summitEffect();
        }
    }

    /**
     * 提交并生效操作
     */
    private void summitEffect() {
        try {
            OperateOption option = OperateOption.create();
            // The opsource variable marks the operation as started from the bill form;
            // saveBeforeEffect sets the same value for its save.
            option.setVariableValue("opsource", "opresource_bill");
            this.getView().invokeOperation("submiteffect", option);
        } catch (Exception e) {
            // Any exception from the invocation is shown to the user with its text appended to the
            // message, not rethrown.
            this.getView().showErrorNotification(ResManager.loadKDString("提交并生效失败！失败原因：", "InternShipBillPlugin_20", "hr-heo-formplugin")
                    + e);
        }
    }

    /**
     * 提交生效前单据保存(单据未保存或信息修改后，不保存无法提交生效！)
     *
     * @param args
     */
    private void saveBeforeEffect(BeforeDoOperationEventArgs args) {
        // Runs inside beforeDoOperation of submiteffect, so cancelling args here stops that
        // operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        boolean isEffectOp = HRStringUtils.equals(formOperate.getOperateKey(), "submiteffect");
        InternShipBillHelper intShpBillHelper = InternShipFactory.getIntShpBillHelper();
        // The bill id from the helper is used to look up whether the bill already exists in
        // heo_intshpbill.
        Long personId = intShpBillHelper.getBillId(getView());
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_intshpbill");
        //提交生效 && 数据不存在
        if (isEffectOp && !billHelper.isExists(personId)) {
            // A bill not yet stored is saved through the normal save operation first, with the
            // current data entity.
            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_bill");
            DynamicObject[] dataEntities = new DynamicObject[]{this.getModel().getDataEntity(true)};
            OperationResult result = OperationServiceHelper.executeOperate("save", "heo_intshpbill", dataEntities, option);
            // After a good save the form switches to view status, caches its show parameter and
            // invokes refresh, which beforeDoOperation exempts from the status check.
            if (result.isSuccess()) {
                BillView view = (BillView) this.getView();
                view.setBillStatus(BillOperationStatus.VIEW);
                this.getView().cacheFormShowParameter();
                this.getView().invokeOperation("refresh");
            } else {
                // A failed save cancels submit-and-effect; the reason goes only to the log.
                args.setCancel(true);
                logger.error("提交生效前的保存出错了，报错信息：" + result.getMessage());
            }
        }
    }


    /**
     * 保存前字段赋值
     */
    private void setFieldValue() {
        // Runs before save and before submit-and-effect; it sets the bill source to "3", the
        // current user and time as modifier, and copies peremail into email.
        IDataModel model = this.getModel();
        // 单据来源
        model.setValue("billresource", "3");
        // 修改人
        model.setValue("modifier", RequestContext.get().getUserId());
        // 修改时间
        model.setValue("modifytime", new Date());
        // 工作电子邮箱
        model.setValue("email", model.getValue("peremail"));
        //头像赋值
        String headsculpture = (String) this.getModel().getValue("picturefield");
        // A missing avatar path is replaced by the default person image.
        if (HRStringUtils.isEmpty(headsculpture)) {
            this.getModel().setValue("picturefield", "/images/pc/emotion/default_person_82_82.png");
        }

        //单据不存在时，实习编号与条码赋值
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_intshpbill");
        // Only a bill not yet in heo_intshpbill gets a new number and barcode, so saving a stored
        // bill again keeps its number.
        boolean isExist = billHelper.isExists(model.getValue("id"));
        if (!isExist) {
            // true makes getEmpNumberAndBarCode use the code rule number up, unlike the read-only
            // preview set when the form is bound.
            Map<String, String> empNumberAndBarCode = getEmpNumberAndBarCode(true);
            model.setValue("empnumber", empNumberAndBarCode.get("heo_internnumcoderule"));
            model.setValue("barcode", empNumberAndBarCode.get("heo_internbarcoderule"));
        }

    }

    /**
     * 控制基础资料控件查询范围
     */
    private void setBaseDataEditFilter() {
        //用工关系类型=实习用工关系
        BasedataEdit employTypeField = (BasedataEdit) this.getControl("alaborreltype");
        // Limits each base data picker to fixed records: one labor relation type, status id
        // 20102020, onboarding type 1020, and certificate types whose isidentity is "1".
        employTypeField.setQFilter(new QFilter("id", "=", "102010"));

        //用工关系状态=在岗
        BasedataEdit employStatusField = (BasedataEdit) this.getControl("alaborrelstatus");
        Long[] ids = {20102020L};
        employStatusField.setQFilter(new QFilter("id", "in", ids));
        //入职类型
        BasedataEdit enrollTypeField = (BasedataEdit) this.getControl("onbrdtype");
        enrollTypeField.setQFilter(new QFilter("id", "=", "1020"));
        //证件类型
        BasedataEdit certificateTypeField = (BasedataEdit) this.getControl("certificatetype");
        certificateTypeField.setQFilter(new QFilter("isidentity", "=", "1"));

    }

    /**
     * 岗位序列为空时锁定相关字段
     */
    private void setJobScmStatus() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Only locks: job, job level and job grade are disabled while ajobscm is empty, and
        // nothing here enables them again once it is filled.
        DynamicObject jobscm = (DynamicObject) model.getValue("ajobscm");
        //岗位序列为空，则锁定职位、职级、职等字段
        if (jobscm == null) {
            view.setEnable(Boolean.FALSE, new String[]{"ajob", "ajoblevel", "ajobgrade"});
        }
    }


    /**
     * 隐藏字段赋值
     */
    private void setHiddenField() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The helper works out the bill id from the view, which decides which of the two fill
        // paths runs.
        InternShipBillHelper intShpBillHelper = InternShipFactory.getIntShpBillHelper();
        //单据ID
        long billId = intShpBillHelper.getBillId(view);

        // When billIsNew reports true, stored person data is copied in; otherwise id, applier,
        // filler, creator and their dates are stamped and the action buttons are hidden.
        if (intShpBillHelper.billIsNew(billId)) {
            //隐藏字段赋值
            setOtherFieldInfo(billId);
        } else {
            model.setValue("id", billId);
            String userId = RequestContext.get().getUserId();
            // Today's date at midnight in the server's default zone, so the stamped dates carry no
            // time of day.
            LocalDate now = LocalDate.now();
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = now.atStartOfDay().atZone(zone).toInstant();
            //申请人、填报人
            model.setValue("applier", userId);
            model.setValue("applydate", Date.from(instant));
            model.setValue("filliner", userId);
            model.setValue("fillindate", Date.from(instant));
            // 创建人
            model.setValue("creator", userId);
            //创建时间
            model.setValue("createtime", Date.from(instant));
            //实习编号与条码赋值
            Map<String, String> empNumberAndBarCode = getEmpNumberAndBarCode(false);
            // Shows the code rule's next number without using it up; setFieldValue draws the real
            // one on save.
            model.setValue("empnumber", empNumberAndBarCode.get("heo_internnumcoderule"));
            model.setValue("barcode", empNumberAndBarCode.get("heo_internbarcoderule"));

            view.setVisible(Boolean.FALSE, new String[]{"btn_sign", "btn_entry", "btn_chgentdate", "btn_breakup", "btn_refresh"});
        }

        // This block runs after either path and can undo the hiding above: status "-2" shows the
        // five action buttons again.
        String entollStatus = (String) (model.getValue("enrollstatus"));
        // Statuses "-1" and "2" also hide audit, modify and save, so the bill cannot be changed
        // from here; status "1" hides only the action buttons; other values leave the buttons as
        // set above.
        if ("-1".equals(entollStatus) || "2".equals(entollStatus)) {
            //入职状态为未入职/离职 无按钮
            view.setVisible(Boolean.FALSE, new String[]{"btn_entry", "btn_chgentdate", "btn_breakup", "btn_sign", "bar_audit", "bar_modify", "btn_refresh", "bar_save"});
        } else if ("1".equals(entollStatus)) {
            //入职状态为已生效 无按钮
            view.setVisible(Boolean.FALSE, new String[]{"btn_sign", "btn_entry", "btn_chgentdate", "btn_breakup", "btn_refresh"});
        } else if ("-2".equals(entollStatus)) {
            //入职状态为待生效
            view.setVisible(Boolean.TRUE, new String[]{"btn_entry", "btn_chgentdate", "btn_breakup", "btn_sign", "btn_refresh"});
        }
    }

    /**
     * 自动赋个人信息/其他信息(隐藏字段)
     *
     * @param billId 单据ID
     */
    private void setOtherFieldInfo(long billId) {
        //个人联系方式信息
        DynamicObject contactObject = QueryContactData.queryPerMsgInfo(billId);
        // Every query below filters by billId as the person key, so the bill id and the person id
        // must be the same value.
        IDataModel model = this.getModel();
        if (contactObject != null) {
            //外部邮箱
            model.setValue("peremail", contactObject.get("peremail"));
            // 居住地类型
            model.setValue("live", contactObject.get("live"));
            // 居住地址
            model.setValue("liveaddress", contactObject.get("liveaddress"));
            // 居住地(展示)
            String liveShow = AdminDivisionHelper.getFullName(contactObject.getString("live"))
                    + "_" + contactObject.getString("liveaddress");
            // The shown living place joins the full name of the division with the address by an
            // underscore; an empty address gives an empty text even when a division is set.
            model.setValue("liveshow", HRStringUtils.isEmpty(contactObject.getString("liveaddress"))
                    ? "" : liveShow);
        }

        //个人属性信息
        DynamicObject perInfoObject = QueryPersonData.queryPernontsprop(billId);
        // A missing person record leaves birthday, age and the other personal fields as they were;
        // the base data fields are set by id.
        if (perInfoObject != null) {
            //出生日期
            model.setValue("birthday", perInfoObject.get("birthday"));
            //年龄
            model.setValue("age", perInfoObject.get("age"));
            //头像
            String headsculpture = perInfoObject.getString("headsculpture");
            // An empty stored avatar falls back to the same default image setFieldValue uses.
            model.setValue("picturefield", HRStringUtils.isEmpty(headsculpture) ?
                    "/images/pc/emotion/default_person_82_82.png" : headsculpture);
            //国籍/地区
            model.setValue("nationality", perInfoObject.getLong("nationality" + ".id"));
            //民族
            model.setValue("folk", perInfoObject.getLong("folk.id"));
            //婚姻状况
            model.setValue("marriagestatus", perInfoObject.getLong("marriagestatus.id"));
            //生育状况
            model.setValue("procreatstatus", perInfoObject.getLong("procreatstatus.id"));
            //健康状况
            model.setValue("healthstatus", perInfoObject.getLong("healthstatus.id"));
            //有无工作经历
            model.setValue("isworkexp", perInfoObject.get("isworkexp"));
            //最早参加工作日期
            model.setValue("beginservicedate", perInfoObject.get("beginservicedate"));
        }

        //员工指导老师
        HRBaseServiceHelper tutorHelper = new HRBaseServiceHelper("heo_emptutor");
        // This filter is reused below for the internship record query.
        QFilter personFilter = new QFilter("person", "=", billId);
        // Only tutor and description are loaded; queryOne returns at most one tutor for the
        // person.
        DynamicObject tutorObject = tutorHelper.queryOne("tutor,description", new QFilter[]{personFilter});
        if (tutorObject != null) {
            //指导老师
            model.setValue("teacher", tutorObject.getLong("tutor.id"));
            //备注
            model.setValue("teacherdesc", tutorObject.getString("description"));
        }
        // Reads the teacher back from the model, so number and department also fill when a teacher
        // was already set before this method.
        if (this.getModel().getValue("teacher") != null) {
            //指导老师-工号
            DynamicObject teacherObject = (DynamicObject) this.getModel().getValue("teacher");
            this.getModel().setValue("teacherno", teacherObject.getString("number"));
            //指导老师-部门
            if (!teacherObject.getDynamicObjectCollection("entryentity").isEmpty()) {
                // The department comes from the first entry row only; an empty entry list leaves
                // teacherdep unset.
                DynamicObject dptObject = (DynamicObject) teacherObject.getDynamicObjectCollection("entryentity")
                        .get(0);
                getModel().setValue("teacherdep", dptObject.getString("dpt.name"));
            }

        }

        //实习信息
        HRBaseServiceHelper intShpHelper = new HRBaseServiceHelper("heo_empintshp");
        // All internship records of the person are loaded but only the first one is used.
        DynamicObject[] intShpDys = intShpHelper.loadDynamicObjectArray(new QFilter[]{personFilter});
        if (intShpDys.length != 0) {
            // Each base data reference is checked for null and then set by id, so a missing
            // reference clears the field instead of failing.
            DynamicObject internShipType = intShpDys[0].getDynamicObject("internshiptype");
            DynamicObject schoolocateDy = intShpDys[0].getDynamicObject("schoollocate");
            DynamicObject districtsDy = intShpDys[0].getDynamicObject("districts");
            DynamicObject schoolDy = intShpDys[0].getDynamicObject("school");
            DynamicObject diplomaDy = intShpDys[0].getDynamicObject("diploma");
            DynamicObject gradeDy = intShpDys[0].getDynamicObject("grade");
            DynamicObject currencyDy = intShpDys[0].getDynamicObject("currency");
            DynamicObject paymentTypeDy = intShpDys[0].getDynamicObject("paymenttype");
            DynamicObject atndOfficerDy = intShpDys[0].getDynamicObject("atndofficer");

            //赋值
            model.setValue("internshiptype", internShipType == null ? null : internShipType.getLong("id"));
            model.setValue("isgetacmdtn", intShpDys[0].getBoolean("isgetacmdtn"));
            model.setValue("isagreement", intShpDys[0].getBoolean("isagreement"));
            model.setValue("districts", districtsDy == null ? null : districtsDy.getLong("id"));
            model.setValue("school", schoolDy == null ? null : schoolDy.getLong("id"));
            model.setValue("collegecharact", schoolDy == null ? null : schoolDy.getDynamicObjectCollection("collegecharact"));
            model.setValue("schoollocate", schoolocateDy == null ? null : schoolocateDy.getLong("id"));
            model.setValue("diploma", diplomaDy == null ? null : diplomaDy.getLong("id"));
            model.setValue("joinschooldate", intShpDys[0].getDate("joinschooldate"));
            model.setValue("graduatedate", intShpDys[0].getDate("graduatedate"));
            model.setValue("grade", gradeDy == null ? null : gradeDy.getLong("id"));
            model.setValue("currency", currencyDy == null ? null : currencyDy.getLong("id"));
            model.setValue("salstd", intShpDys[0].getBigDecimal("salstd"));
            model.setValue("paymenttype", paymentTypeDy == null ? null : paymentTypeDy.getLong("id"));
            model.setValue("teachermobile", intShpDys[0].getString("teachermobile"));
            model.setValue("teacheremail", intShpDys[0].getString("teacheremail"));
            model.setValue("atndofficer", atndOfficerDy == null ? null : atndOfficerDy.getLong("id"));
            // Read back from the model after setting by id, so the officer's number and first
            // department are filled the same way as in propertyChanged.
            DynamicObject atndOfficer = (DynamicObject) this.getModel().getValue("atndofficer");
            if (atndOfficer != null) {
                model.setValue("atndofficernum", atndOfficer.getString("number"));
                DynamicObjectCollection atndOfficerEntry = atndOfficer.getDynamicObjectCollection("entryentity");
                if (!atndOfficerEntry.isEmpty()) {
                    model.setValue("atndofficerorg", atndOfficerEntry.get(0).getString("dpt.name"));
                }
            }
            // Multilingual texts are copied as locale strings of the loaded record.
            model.setValue("major", intShpDys[0].getLocaleString("major"));
            model.setValue("internshipbatch", intShpDys[0].getLocaleString("internshipbatch"));
            model.setValue("teachername", intShpDys[0].getLocaleString("teachername"));
            model.setValue("schoolrecord", intShpDys[0].getLocaleString("schoolrecord"));
            Date startDate = intShpDys[0].getDate("startdate");
            model.setValue("startdate", startDate);
            Date endDate = intShpDys[0].getDate("expectenddate");
            model.setValue("expectenddate", endDate);
            // The stored length is copied as is, while the readable duration is computed again
            // from the two dates.
            model.setValue("intshplength",intShpDys[0].getInt("intshplength"));
            model.setValue("internshiptime", HRDateTimeUtils.getPreciseDuration(startDate, endDate));
            model.setValue("detail", intShpDys[0].getString("detail"));
        }


    }


    /**
     * 获取实习编号与条码
     *
     * @param isConsume 是否消耗号码，true - 保存时消耗号码，false - 其他情况不消耗号码
     * @return 实习编号与条码
     */
    private Map<String, String> getEmpNumberAndBarCode(boolean isConsume) {
        // An empty heo_intshpbill object is the context the code rule evaluates, so the number
        // does not depend on fields of this bill.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_intshpbill");
        final DynamicObject enrollInfo = serviceHelper.generateEmptyDynamicObject();
        final CodeRuleInfo numberCodeRule = CodeRuleServiceHelper.getCodeRule("heo_internnumcoderule",
                enrollInfo, null);
        Map<String, String> resultMap = new HashMap<>();
        // true uses getNumber, which uses the number up; false uses readNumber for a preview. The
        // barcode is generated with the prefix INT in both branches.
        if (isConsume) {
            // 获取实习编号并消耗号码
            resultMap.put("heo_internnumcoderule",
                    CodeRuleServiceHelper.getNumber(numberCodeRule, enrollInfo));
            //获取条码
            resultMap.put("heo_internbarcoderule",
                    NumberGenerater.getInstance().generaterNextNumber(new Date(), "INT"));

        } else {
            // 获取实习编号，不消耗号码
            resultMap.put("heo_internnumcoderule", CodeRuleServiceHelper.readNumber(numberCodeRule, enrollInfo));
            //获取条码
            resultMap.put("heo_internbarcoderule", NumberGenerater.getInstance().generaterNextNumber(new Date(),"INT"));
        }
        // The keys are the two code rule names, which callers use to read the values back.
        return resultMap;
    }
}
