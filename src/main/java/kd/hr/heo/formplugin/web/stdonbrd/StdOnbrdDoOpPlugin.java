/*
 * Guards the save, submit and submiteffect operations of the standard pre-onboarding bill before
 * they run. beforeDoOperation first cancels any operation other than close and refresh when the
 * stored enroll or audit status differs from the form's copy. For save and submit it then runs
 * field checks and the re-onboarding check, unless the option variable op_afterconfirm is "true",
 * and fills audit and default fields. For submiteffect it fills fields and, if no stored record
 * exists yet, saves the bill first through a separate save operation. Afterwards it clears the
 * model's data-changed flag if that flag was false beforehand.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.common.util.EmpNumberUtil;

/**
 * 变更保存操作插件
 */
public class StdOnbrdDoOpPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(StdOnbrdDoOpPlugin.class);
    /**
     * Shared helper that supplies the bill id and the email, mobile, certificate and re-onboarding
     * checks used below.
     */
    private StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // billIsChange shows its own error notification, so cancelling here is enough; no field
        // has been written yet.
        if (billIsChange(formOperate.getOperateKey())) {
            args.setCancel(true);
            return;
        }
        // Captured before setFieldValue writes modifier, modifytime and other fields, so the check
        // after the switch can undo the dirty flag those writes cause.
        boolean isChanged = this.getModel().getDataChanged();
        switch (formOperate.getOperateKey()) {
            case "submit":
            case "save":
                boolean isNeedCheck = true;
                // Only the exact string "true" under op_afterconfirm skips both the field checks
                // and reOnbrdCheck; a missing variable or any other value runs them.
                if (formOperate.getOption().containsVariable("op_afterconfirm")
                        && HRStringUtils.equals("true",
                        formOperate.getOption().getVariableValue("op_afterconfirm"))) {
                    isNeedCheck = false;
                }
                if (isNeedCheck) {
                    if (!beforeSaveCheck(this.getView())) {
                        args.setCancel(true);
                        return;
                    }
                    // Receives the operation key and page cache along with the view and model; a
                    // false result cancels the operation the same way a failed field check does.
                    boolean isPass = stdOnbrdCommon.reOnbrdCheck(formOperate.getOperateKey(), this.getView(),
                            this.getModel(), this.getPageCache());
                    if (!isPass) {
                        args.setCancel(true);
                        return;
                    }
                }
                setFieldValue(args);
                break;
            // submiteffect runs no beforeSaveCheck or reOnbrdCheck here; it only fills fields and
            // may save first.
            case "submiteffect":
                setFieldValue(args);
                saveBeforeEffect(args);
                break;
            default:
                break;
        }
        // Only resets a flag that was false before; if the user had already changed data, the flag
        // stays as the writes left it.
        if (!isChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 点击"关闭"、"刷新"操作时不做拦截
     * 判断当前单据状态与前端单据状态是否一致
     * 一致返回false
     */
    private boolean billIsChange(final String opKey) {
        // Close and refresh are never blocked, so a user facing the stale-status message can still
        // refresh.
        if (HRStringUtils.equals(opKey, "close") || HRStringUtils.equals(opKey, "refresh")) {
            return false;
        }
        Long personId = stdOnbrdCommon.getOnbrdId(this.getView());
        // Reads the stored enrollstatus and auditstatus for this bill; when no stored record is
        // found, the bill is treated as unchanged.
        DynamicObject onbrdObject = StdOnbrdServiceHelper.stdOnbrdHelper.queryOriginalOne("enrollstatus,auditstatus", personId);
        if (onbrdObject != null) {
            String enrollNStatus = onbrdObject.getString("enrollstatus");
            String auditNStatus = onbrdObject.getString("auditstatus");
            String enrollOStatus = (String) this.getModel().getValue("enrollstatus");
            String auditOStatus = (String) this.getModel().getValue("auditstatus");
            // Either mismatch counts, e.g. a stored enrollstatus of "2" against "1" on the form
            // returns true and the caller cancels the operation.
            if (!HRStringUtils.equals(enrollNStatus, enrollOStatus) || !HRStringUtils.equals(auditNStatus, auditOStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据状态已发生变化，请刷新后再操作", "StdOnbrdDoOpPlugin_0", "hr-heo-formplugin", new Object[0]));
                return true;
            }
            return false;
        }
        return false;
    }

    private void saveBeforeEffect(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        boolean isEffectOp = HRStringUtils.equals(formOperate.getOperateKey(), "submiteffect");
        Long personId = stdOnbrdCommon.getOnbrdId(this.getView());
        // Saves first only when no stored record exists for this id; an already stored bill goes
        // straight on to submiteffect.
        if (isEffectOp && !StdOnbrdServiceHelper.stdOnbrdHelper.isExists(personId)) {
            saveOp(args);
        }
    }

    private void saveOp(BeforeDoOperationEventArgs args) {
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_bill");
            DynamicObject[] dataEntities = {(getModel().getDataEntity(true))};
            // Runs a separate save on heo_stdonbrdbill with the current data entity and opsource
            // set to "opresource_bill"; a failed result cancels submiteffect and logs the message,
            // while success refreshes the view.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "heo_stdonbrdbill", dataEntities, option);
            if (!operationResult.isSuccess()) {
                args.setCancel(true);
                logger.error("提交生效前的保存出错了，报错信息：" + operationResult.getMessage());
            } else {
                getView().invokeOperation("refresh");
            }
        } catch (Exception e) {
            // In this path the exception is only logged and args is not cancelled, so submiteffect
            // still proceeds.
            logger.error("提交生效前的保存出错了，报错信息：" + e);
        }
    }


    /**
     * 预入职需要判断，年龄，生效日期，转正日期，参加工作日期，岗位，邮箱，手机号码，证件号码
     */
    public boolean beforeSaveCheck(IFormView view) {
        IDataModel model = view.getModel();
        // 年龄必须大于等于16岁
        int age = (int) model.getValue("age");
        // An age of exactly 16 passes; 15 or lower stops the save with a notification.
        if (age < 16) {
            view.showErrorNotification(ResManager.loadKDString("最小就业年龄必须大于等于16岁", "StdOnbrdDoOpPlugin_1", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        // 预转正日期不可早于预入职日期
        Date enrollDate = (Date) model.getValue("effectdate");
        Date regularData = (Date) model.getValue("regulardata");
        // Skipped when regulardata is empty; a regular date one day before effectdate fails.
        if (regularData != null && HRDateTimeUtils.dayBefore(regularData, enrollDate)) {
            view.showErrorNotification(ResManager.loadKDString("预转正日期不可早于预入职日期", "StdOnbrdDoOpPlugin_2", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        // 参加工作日期不可晚于当前日期
        Date beginServiceDate = (Date) model.getValue("beginservicedate");
        Date birthday = (Date) model.getValue("birthday");
        // Compared with the current server time at the moment of the check.
        if (beginServiceDate != null && HRDateTimeUtils.dayAfter(beginServiceDate, new Date())) {
            view.showErrorNotification(ResManager.loadKDString("参加工作日期不可晚于当前日期", "StdOnbrdDoOpPlugin_3", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        // 参加工作日期不可早于出生日期
        if (beginServiceDate != null && HRDateTimeUtils.dayBefore(beginServiceDate, birthday)) {
            view.showErrorNotification(ResManager.loadKDString("参加工作日期不可早于出生日期", "StdOnbrdDoOpPlugin_4", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        //岗位或者职位必填一个
        DynamicObject job = (DynamicObject) model.getValue("ajob");
        DynamicObject position = (DynamicObject) model.getValue("aposition");
        if (job == null && position == null) {
            view.showErrorNotification(ResManager.loadKDString("岗位与职位至少填写一个！", "StdOnbrdDoOpPlugin_5", "hr-heo-formplugin", new Object[0]));
            return false;
        }
        // The same bill id goes to each uniqueness check together with the value being checked.
        long onbrdId = stdOnbrdCommon.getOnbrdId(view);
        // 个性邮箱唯一校验
        if (!stdOnbrdCommon.emailSaveCheck((String) model.getValue("peremail"), onbrdId, view)) {
            return false;
        }
        // 手机号码唯一校验
        if (!stdOnbrdCommon.mobileSaveCheck((String) model.getValue("mobile"), onbrdId, view)) {
            return false;
        }
        // 证件类型，证件号码唯一校验
        DynamicObject certifyTypeObject = (DynamicObject) model.getValue("certificatetype");

        // An empty certificate type is passed on as null rather than stopping the check here.
        Long typeId = certifyTypeObject == null ? null : certifyTypeObject.getLong("id");
        String certifyNumber = (String) model.getValue("certificatenumber");
        if (!stdOnbrdCommon.certificateSaveCheck(typeId, certifyNumber, onbrdId, view)) {
            return false;
        }
        return true;
    }

    private void setFieldValue(BeforeDoOperationEventArgs args) {
        // Runs for save, submit and submiteffect, so every one of them stamps the current user and
        // time.
        this.getModel().setValue("modifier", RequestContext.get().getUserId());
        this.getModel().setValue("modifytime", new Date());
        // The personal email entered in peremail is also copied into email.
        this.getModel().setValue("email", this.getModel().getValue("peremail"));
        String headsculpture = (String) this.getModel().getValue("picturefield");
        if (HRStringUtils.isEmpty(headsculpture)) {
            // An empty picture field gets the default person image path.
            this.getModel().setValue("picturefield", "/images/pc/emotion/default_person_82_82.png");
        }
        setEmpNumber();
    }

    /**
     * 生成员工编号
     */
    private void setEmpNumber() {
        // An employee number is generated only when no stored record exists, so re-saving a stored
        // bill keeps its number.
        boolean isExist = StdOnbrdServiceHelper.stdOnbrdHelper.isExists(stdOnbrdCommon.getOnbrdId(this.getView()));
        if (!isExist) {
            this.getModel().setValue("empnumber", EmpNumberUtil.getEmpNumber());
        }

    }
}
