/*
 * Drives the card edit page of a standard onboarding bill. After data binding it restricts
 * base-data choices, then either loads personal, contact, person and tutor details for an existing
 * bill or fills creation defaults for a new one. It also toggles the probation fields and the job
 * fields. Submit-and-effect runs in stages: after the "donothing_submieffect" operation succeeds,
 * two checks run; only if both pass is a confirm dialog built from the form values shown; and only
 * an OK or Yes answer, routed back through the "confirm_effect" callback id, invokes the
 * "submiteffect" operation. A single StdOnbrdCommon instance serves the id lookup, the bar code
 * and the re-onboarding check.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.common.util.EmpNumberUtil;
import kd.hr.heo.common.util.ProbationUtil;

/**
 * 标准入职单据编辑页面插件---卡片
 */

public class StdOnBrdBillPlugin extends AbstractFormPlugin {

    /**
     * Holds the StdOnbrdCommon helper used by afterBindData, setInfoWhenNew and afterDoOperation.
     */
    private StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();

    /**
     * Ties the dialog opened by showSummitEffect to the branch in confirmCallBack.
     */
    private static final String KEY_CONFIRM_EFFECT = "confirm_effect";

    private static final Log logger = LogFactory.getLog(StdOnBrdBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long onbrdId = stdOnbrdCommon.getOnbrdId(this.getView());
        // Reads the changed flag before the setValue calls below, so that filling values in code
        // can be undone afterwards without hiding edits made earlier.
        boolean isChanged = this.getView().getModel().getDataChanged();
        this.setFilter();
        // An id that already exists is treated as a saved bill whose related data must be loaded;
        // any other id is treated as a new bill.
        if (StdOnbrdServiceHelper.stdOnbrdHelper.isExists(onbrdId)) {
            this.setPersonOtherInfo(onbrdId);
        } else {
            // 新增
            this.setInfoWhenNew(onbrdId);
        }
        if (!isChanged) {
            // Clears the dirty flag only if the page was clean before binding, so that the values
            // filled in code do not count as user changes.
            this.getView().getModel().setDataChanged(false);
        }
        // 设置有无试用期数据项是否必录
        String status = this.getModel().getValue("hasprobationperiod").toString();
        // The value "0" hides the three probation fields and makes them optional; any other value,
        // for example "1", shows them and makes them required. The value must not be null, because
        // toString() is called on it.
        boolean hasproba = !HRStringUtils.equals(status, "0");
        this.getView().setVisible(hasproba, new String[] {"probationtime", "perprobationtime", "regulardata"});
        // 必录
        FieldEdit regularDataField = (FieldEdit)this.getControl("regulardata");
        regularDataField.setMustInput(hasproba);
        FieldEdit probationTimeField = (FieldEdit)this.getControl("probationtime");
        probationTimeField.setMustInput(hasproba);
        FieldEdit perprobationTimeField = (FieldEdit)this.getControl("perprobationtime");
        perprobationTimeField.setMustInput(hasproba);

        DynamicObject jobscm = (DynamicObject)this.getModel().getValue("ajobscm");
        // Without a job scheme, the job, job level and job grade fields are disabled.
        if (jobscm == null) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"ajob", "ajoblevel", "ajobgrade"});
        }

    }

    /**
     * Limits the selectable items: labor relation type to one id, labor relation status to
     * probation or formal, onboarding type to id "1010", and certificate type to entries whose
     * isidentity is "1".
     */
    private void setFilter() {
        BasedataEdit employTypeField = (BasedataEdit)this.getControl("alaborreltype");
        employTypeField.setQFilter(new QFilter("id", "=", StdOnbrdCommon.LABORRELTYPE_101010));

        BasedataEdit employStatusField = (BasedataEdit)this.getControl("alaborrelstatus");
        Long[] ids = new Long[] {StdOnbrdCommon.LABORRELSTATUS_PROBATION, StdOnbrdCommon.LABORRELSTATUS_FORMAL};
        employStatusField.setQFilter(new QFilter("id", "in", ids));

        // 入职类型只能选1010
        BasedataEdit enrollTypeField = (BasedataEdit)this.getControl("onbrdtype");
        enrollTypeField.setQFilter(new QFilter("id", "=", "1010"));

        BasedataEdit certificateTypeField = (BasedataEdit)this.getControl("certificatetype");
        certificateTypeField.setQFilter(new QFilter("isidentity", "=", "1"));
    }

    /**
     * Sets creation defaults: the current user becomes filler, creator and tracking person, and
     * the current time becomes the fill-in and create time. The primary key is set to the id from
     * getOnbrdId.
     */
    private void setInfoWhenNew(long onbrdId) {
        this.getModel().setValue("billresource", "1");
        this.getModel().setValue("filliner", RequestContext.get().getUserId());
        this.getModel().setValue("fillindate", new Date());
        this.getModel().setValue("creator", RequestContext.get().getUserId());
        this.getModel().setValue("createtime", new Date());
        this.getModel().setValue("trackingperson", RequestContext.get().getUserId());
        // 主键id
        this.getModel().setValue("id", onbrdId);
        // 员工工号
        this.setEmpNumber();
        // 条形码
        stdOnbrdCommon.setBarCode(this.getView());

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the confirm_effect callback is handled; any other callback id is ignored.
        switch (callBackId) {
            case KEY_CONFIRM_EFFECT:
                // 提交并生效
                effectConfirmCallBack(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    private void effectConfirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Both an OK and a Yes result count as confirmation; any other result leaves the bill
        // unchanged.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK
            || messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.summitEffect();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Reacts only to a successful donothing_submieffect operation; the dialog appears only if
        // the save check and the re-onboarding check both pass.
        if (HRStringUtils.equals(formOperate.getOperateKey(), "donothing_submieffect")
            && operationResult.isSuccess()) {
            StdOnbrdDoOpPlugin stdOnbrdDoOpPlugin = new StdOnbrdDoOpPlugin();
            boolean isPassSaveCheck = stdOnbrdDoOpPlugin.beforeSaveCheck(this.getView());
            boolean isPassReOnbrd =
                stdOnbrdCommon.reOnbrdCheck(null, this.getView(), this.getModel(), this.getPageCache());
            if (isPassSaveCheck && isPassReOnbrd) {
                this.showSummitEffect();
            }
        }
    }

    private void showSummitEffect() {
        String effectWord = this.getEffectWord();
        // A text longer than 40 characters becomes the body of a dialog with a title, and a
        // shorter one is shown as the only message. The title changes to the probation warning
        // when compareProbationPeriod returns true.
        if (effectWord.length() > 40) {
            String title = "提交并生效单据提醒";
            if (ProbationUtil.compareProbationPeriod(getModel())) {
                title = "您输入的试用期时长超过6个月，请确认是否继续执行提交并生效？";
            }
            this.getView()
                .showConfirm(ResManager.loadKDString(title, "StdOnBrdBillPlugin_0", "hr-heo-formplugin",
                    new Object[0]), effectWord, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(KEY_CONFIRM_EFFECT, this));
        } else {
            this.getView().showConfirm(effectWord, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(KEY_CONFIRM_EFFECT, this));
        }
    }

    private void summitEffect() {
        // Marks the operation source as "opresource_bill". The result of submiteffect is only
        // logged here.
        OperateOption option = OperateOption.create();
        option.setVariableValue("opsource", "opresource_bill");
        OperationResult result = this.getView().invokeOperation("submiteffect", option);
        if (!result.isSuccess()) {
            logger.error("提交并生效失败！失败原因：" + result.getAllErrorInfo() + ";" + result.getMessage());
        } else {
            logger.info("提交并生效成功！");
        }
    }

    /**
     * Runs three lookups keyed by the bill id; when a lookup returns null, its block is skipped
     * and the fields it would fill keep their current values.
     */
    private void setPersonOtherInfo(long onbrdId) {
        // 个人信息
        DynamicObject regionObject = QueryPerregionData.queryPerregion(onbrdId);
        if (regionObject != null) {
            this.getModel().setValue("nativeplace", regionObject.get("nativeplace"));
            this.getModel().setValue("regresidencena", regionObject.get("regresidencena"));
            this.getModel().setValue("politicalstatus", regionObject.get("politicalstatus"));
        }
        // 联系方式信息 电子邮件、居住地址
        DynamicObject contactObject = QueryContactData.queryPerMsgInfo(onbrdId);
        if (contactObject != null) {
            this.getModel().setValue("peremail", contactObject.get("peremail"));
            this.getModel().setValue("live", contactObject.get("live"));
            this.getModel().setValue("liveaddress", contactObject.get("liveaddress"));
            // Joins the full administrative-division name, "_" and the address. When the address
            // is empty, liveshow is left blank even if live is set.
            String liveShow = AdminDivisionHelper.getFullName(contactObject.getString("live")) + "_"
                + contactObject.getString("liveaddress");
            this.getModel().setValue("liveshow",
                HRStringUtils.isEmpty(contactObject.getString("liveaddress")) ? "" : liveShow);
        }
        // 生日、年龄、民族、国籍、婚姻状况、生育状况、健康状况 是否有工作经验，工作开始日期，头像
        DynamicObject perInfoObject = QueryPersonData.queryPernontsprop(onbrdId);
        if (perInfoObject != null) {
            this.getModel().setValue("birthday", perInfoObject.get("birthday"));
            this.getModel().setValue("age", perInfoObject.get("age"));
            String headsculpture = perInfoObject.getString("headsculpture");
            // Uses the default avatar image path when no head picture is stored.
            this.getModel().setValue("picturefield",
                HRStringUtils.isEmpty(headsculpture) ? "/images/pc/emotion/default_person_82_82.png" : headsculpture);
            // Base-data fields are set from the ids read through the ".id" paths.
            this.getModel().setValue("nationality", perInfoObject.getLong("nationality.id"));
            this.getModel().setValue("folk", perInfoObject.getLong("folk.id"));
            this.getModel().setValue("marriagestatus", perInfoObject.getLong("marriagestatus.id"));
            this.getModel().setValue("procreatstatus", perInfoObject.getLong("procreatstatus.id"));
            this.getModel().setValue("healthstatus", perInfoObject.getLong("healthstatus.id"));
            // 是否有工作经验
            this.getModel().setValue("isworkexp", perInfoObject.get("isworkexp"));
            // 开始工作时间
            this.getModel().setValue("beginservicedate", perInfoObject.get("beginservicedate"));
        }
        // 关联新员工导师信息

        HRBaseServiceHelper tutorHelper = new HRBaseServiceHelper("heo_emptutor");
        QFilter personFilter = new QFilter("person", "=", onbrdId);
        // Reads the tutor and the description from the heo_emptutor record whose person equals the
        // bill id.
        DynamicObject tutorObject = tutorHelper.queryOne("tutor,description", new QFilter[] {personFilter});
        if (tutorObject != null) {
            this.getModel().setValue("teacher", tutorObject.getLong("tutor.id"));
            this.getModel().setValue("teacherdesc", tutorObject.getString("description"));
        }

        // 指导老师工号及部门
        if (this.getModel().getValue("teacher") != null) {
            DynamicObject teacherObject = (DynamicObject)this.getModel().getValue("teacher");
            this.getModel().setValue("teacherno", teacherObject.getString("number"));

            // The department name comes from the first row of the teacher's entryentity, and only
            // when that collection is not empty.
            if (!teacherObject.getDynamicObjectCollection("entryentity").isEmpty()) {
                DynamicObject dptObject = teacherObject.getDynamicObjectCollection("entryentity").get(0);
                this.getModel().setValue("teacherdep", dptObject.getString("dpt.name"));
            }
        }
    }

    private void setEmpNumber() {
        String empNumber = (String)this.getModel().getValue("empnumber");
        // Keeps an employee number that is already filled; only an empty one gets a new number
        // from EmpNumberUtil.
        if (HRStringUtils.isEmpty(empNumber)) {
            this.getModel().setValue("empnumber", EmpNumberUtil.readEmpNumber());
        }
    }

    /**
     * Builds the text "name(工号 number)将在 date 正式入职到 org-position，用工关系类型为 type，请再次确认！", with the
     * date formatted as yyyy-MM-dd. Admin org and labor relation type are read without null
     * checks, so both must be filled.
     */
    private String getEffectWord() {
        StringBuilder effectWord = new StringBuilder();
        Date effectDate = (Date)this.getModel().getValue("effectdate");
        DynamicObject adminObject = (DynamicObject)this.getModel().getValue("aadminorg");
        DynamicObject positionObject = (DynamicObject)this.getModel().getValue("aposition");
        // 兼容岗位
        DynamicObject jobObject = (DynamicObject)this.getModel().getValue("ajob");
        String posName = "";
        // The position name is used when a position is set; otherwise the job name is used.
        if (positionObject != null) {
            posName = positionObject.getString("name");
        } else {
            posName = jobObject.getString("name");
        }
        DynamicObject laborrelTypeObject = (DynamicObject)this.getModel().getValue("alaborreltype");
        effectWord.append(this.getModel().getValue("name"))
            .append(ResManager.loadKDString("(工号", "StdOnBrdBillPlugin_1", "hr-heo-formplugin", new Object[0]))
            .append(this.getModel().getValue("empnumber"))
            .append(ResManager.loadKDString(")将在", "StdOnBrdBillPlugin_2", "hr-heo-formplugin", new Object[0]))
            .append(HRDateTimeUtils.format(effectDate, "yyyy-MM-dd"))
            .append(ResManager.loadKDString("正式入职到", "StdOnBrdBillPlugin_3", "hr-heo-formplugin", new Object[0]))
            .append(adminObject.getString("name")).append('-').append(posName)
            .append(ResManager.loadKDString("，用工关系类型为", "StdOnBrdBillPlugin_4", "hr-heo-formplugin", new Object[0]))
            .append(laborrelTypeObject.getString("name"))
            .append(ResManager.loadKDString("，请再次确认！", "StdOnBrdBillPlugin_5", "hr-heo-formplugin", new Object[0]));
        return effectWord.toString();
    }

}
