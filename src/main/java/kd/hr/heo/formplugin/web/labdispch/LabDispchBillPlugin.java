/*
 * Drives the labor dispatch personnel bill form through its life cycle. Data binding either loads
 * stored person data or fills defaults and previewed numbers, then shows or hides the action
 * buttons by enrollment status. Field edits copy dispatch-company details or run the birthday and
 * entry-date checks. Before an operation, the status is compared with the stored copy, and save or
 * submiteffect validates and stamps fields. The submit-and-effect path runs in a fixed order: the
 * donothing_effectbtn result triggers validation and a confirm dialog, whose OK invokes
 * submiteffect, and that operation in turn stamps fields and first saves a not-yet-stored bill.
 */
package kd.hr.heo.formplugin.web.labdispch;

import java.io.IOException;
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
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.hr.heo.business.basedata.LabDispchBillHelper;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.dbquery.QueryPerregionData;
import kd.hr.heo.business.dbquery.QueryPersonData;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;
import kd.hr.heo.common.util.HEOFormatUtils;
import kd.hr.heo.formplugin.web.stdonbrd.StdOnbrdCommon;

/**
 * 劳务派遣人员单据插件
 */
public class LabDispchBillPlugin extends AbstractFormPlugin {

    /**
     * 入场页面
     */
    private static final String PAGE_ENTRY = "heo_labdispchentry";

    /**
     * 脱离派遣单页面
     */
    private static final String PAGE_BREAKENTRY = "heo_labdipchbreakentry";

    /**
     * 入场日期变更申请单页面
     */
    private static final String PAGE_CHGENTRYDATE = "heo_labdispchgdate";

    /**
     * 弹确认窗口标识
     */
    private static final String KEY_CONFIRM_EFFECT = "confirm_effect";

    /**
     * 提交并生效按钮标识
     */
    private static final String DONOTHING_EFFECTBTN = "donothing_effectbtn";

    /**
     * 无影响按钮标识
     */
    private static final String OPERATE_FLAG = "donothing_";

    /**
     * 刷新按钮标识
     */
    private static final String BAR_REFRESH = "bar_refresh";

    /**
     * Shared instance used for the re-onboarding checks in beforeDoOperation and afterDoOperation;
     * checkFormater creates its own local instance for the email and mobile checks.
     */
    private StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();

    /**
     * Records JSON serialization failures when child forms are opened and the message from a
     * failed save before submit-and-effect.
     */
    private static final Log logger = LogFactory.getLog(LabDispchBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The super call must stay first so the framework's own listeners are registered before
        // the toolbar click listener is added.
        super.registerListener(e);
        // Registers the toolbar "tbmain" so itemClick receives its clicks, including the refresh
        // item.
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Reads the dirty flag before setHiddenField writes defaults, because those programmatic
        // writes would otherwise leave a bill the user never touched flagged as modified.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        //判断绑定数据前单据是否进行过修改
        boolean isChanged = model.getDataChanged();

        //设置客开按钮和其他字段信息
        setHiddenField();

        // When no job scheme is chosen, the job, job level and job grade fields are locked; this
        // only runs at binding time.
        DynamicObject jobscm = (DynamicObject) model.getValue("ajobscm");
        if (jobscm == null) {
            view.setEnable(Boolean.FALSE, "ajob", "ajoblevel", "ajobgrade");
        }

        //绑定数据结束后重置单据的修改状态
        if (!isChanged) {
            // Clears the modified state only if the bill was clean before binding, so user edits
            // made earlier are not hidden.
            model.setDataChanged(false);
        }
    }

    /**
     * 刷新
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        // Only the refresh item is handled here; updateView redraws the form from its model, and
        // any other key is ignored by this handler.
        if (BAR_REFRESH.equals(itemKey)) {
            view.updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        OperationStatus status = view.getFormShowParameter().getStatus();
        // In view status the handler returns at once, so values loaded into a read-only bill
        // trigger neither company copying nor date checks.
        if (status == OperationStatus.VIEW) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "dispchcompany":
                // Picking a company copies its service status, service effect and lapse dates,
                // supplier level id and the first contact row flagged issyscontact. For example,
                // with contact rows A (issyscontact false) and B (true), B's name, mobile,
                // landline and email are copied. Clearing the company blanks all eight fields.
                if (model.getValue(fieldKey) != null) {
                    DynamicObject dispchCompanyDy = (DynamicObject) model.getValue(fieldKey);
                    model.setValue("servicestatus", dispchCompanyDy.getString("servicestatus"));
                    model.setValue("sereffectdate", dispchCompanyDy.getDate("sereffectdate"));
                    model.setValue("serlosedate", dispchCompanyDy.getDate("serlosedate"));
                    model.setValue("supplierlevel", dispchCompanyDy.getDynamicObject("supplierlevel").getLong("id"));
                    // 取系统联系方式
                    DynamicObjectCollection contactCollection = dispchCompanyDy.getDynamicObjectCollection("entryentity");
                    // The filter keeps every flagged contact, but only the first kept row, in
                    // collection order, is used.
                    List<DynamicObject> sysContact = contactCollection.stream().filter(dy -> dy.getBoolean("issyscontact"))
                            .collect(Collectors.toList());
                    // The contact name is written as a LocaleString built from the plain string,
                    // while phone, landline and email are written as plain strings.
                    model.setValue("contactname", new LocaleString(sysContact.get(0).getString("contactname")));
                    model.setValue("contactphone", sysContact.get(0).getString("mobile"));
                    model.setValue("landline", sysContact.get(0).getString("landline"));
                    model.setValue("contactemail", sysContact.get(0).getString("email"));
                } else {
                    model.setValue("servicestatus", null);
                    model.setValue("sereffectdate", null);
                    model.setValue("serlosedate", null);
                    model.setValue("supplierlevel", null);

                    model.setValue("contactname", null);
                    model.setValue("contactphone", null);
                    model.setValue("landline", null);
                    model.setValue("contactemail", null);
                }
                break;
            // All three date fields share one validator, which branches on the name of the field
            // that changed.
            case "effectdate":
                checkBirthDayValid(e);
                break;
            case "birthday":
                checkBirthDayValid(e);
                break;
            case "dispchentrytime":
                checkBirthDayValid(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // For a new bill, setHiddenField writes the id during binding, so an id is present by the
        // time any operation runs.
        long billId = (long) model.getValue("id");
        String entryStatus = (String) model.getValue("enrollstatus");
        String auditStatus = (String) model.getValue("auditstatus");
        // Close and refresh bypass the status comparison, so a user can always leave or reload a
        // bill that is out of date.
        if ("close".equals(formOperate.getOperateKey()) || "refresh".equals(formOperate.getOperateKey())) {
            return;
        }
        // Compares the stored enrollment and audit statuses with the ones on the form; any
        // difference means the stored bill changed after this form loaded, so the operation is
        // cancelled with a refresh prompt. A null map skips the comparison. The cancel flag does
        // not return, so the per-operation steps below still execute.
        Map<String, String> billStatus = LabDispchBillHelper.getInstance().getBillStatus(billId);
        if (billStatus != null) {
            if (!(HRStringUtils.equals(billStatus.get("enrollstatus"), entryStatus) && HRStringUtils.equals(billStatus.get("auditstatus"), auditStatus))) {
                view.showErrorNotification(ResManager.loadKDString("单据状态已发生变化，请刷新后再操作",
                        "LabDispchBillPlugin_0", "hr-heo-formplugin", new Object[]{}));
                args.setCancel(true);
            }
        }
        //判断操作前单据是否进行过修改
        boolean isChanged = this.getModel().getDataChanged();
        switch (formOperate.getOperateKey()) {
            case "save":
                // Save order is format checks, then the re-onboarding check, then field stamping;
                // a failure cancels and returns at once, so setFieldValue never runs on invalid
                // data and the dirty-flag reset is skipped.
                boolean isPassCheck = checkFormater();
                if (!isPassCheck) {
                    args.setCancel(true);
                    return;
                }
                //再入职校验
                boolean isPass = stdOnbrdCommon.reOnbrdCheck(formOperate.getOperateKey(), this.getView(), this.getModel(),
                        this.getPageCache());
                if (!isPass) {
                    args.setCancel(true);
                    return;
                }
                setFieldValue();
                break;
            case "submiteffect":
                // Unlike save, no validation runs here because the effect button's after-operation
                // already ran both checks before the confirm dialog. Fields are stamped first, so
                // the pre-effect save persists the stamped values.
                setFieldValue();
                saveBeforeEffect(args);
                break;
            default:
                break;
        }
        //操作之前重置单据的修改状态
        if (!isChanged) {
            // Resets the modified state only if the bill was clean, so stamping a bill the user
            // had not edited does not make it look changed.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        IFormView view = this.getView();
        // The donothing_ operations act only as button triggers; each branch reacts only when the
        // framework reports the operation succeeded.
        switch (operateKey) {
            case DONOTHING_EFFECTBTN:
                if (operationResult.isSuccess()) {
                    // Both checks are evaluated before the combined test, so the re-onboarding
                    // check runs and may notify even when the format check has already failed.
                    boolean isPassCheck = checkFormater();
                    //再入职校验
                    boolean isPass = stdOnbrdCommon.reOnbrdCheck(formOperate.getOperateKey(), this.getView(), this.getModel(),
                            this.getPageCache());
                    if (isPassCheck && isPass) {
                        // Only when both checks pass is the confirm dialog shown;
                        // submit-and-effect continues from its callback.
                        showSummitEffect();
                    }
                }
                break;
            case "donothing_btn_breakup":
                if (operationResult.isSuccess()) {
                    breakUpIntShp();
                }
                break;
            case "donothing_btn_entry":
                if (operationResult.isSuccess()) {
                    entryIntShip();
                }
                break;
            case "donothing_btn_chgentdate":
                if (operationResult.isSuccess()) {
                    chgEntryDate();
                }
                break;
            case "close":
                // On close, a parent list view is refreshed so it reflects changes made in this
                // bill; other parent types are left alone.
                if (view.getParentView() instanceof IListView) {
                    ((IListView) view.getParentView()).refresh();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the submit-and-effect confirmation is routed; other callback ids are ignored.
        switch (callBackId) {
            case KEY_CONFIRM_EFFECT:
                effectConfirmCallBack(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 点击确认时触发的操作
     */
    private void effectConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Both OK and Yes count as confirmation; Cancel or closing the box does nothing, so the
        // bill stays unsubmitted.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK || messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            summitEffect();
        }
    }

    /**
     * 单据提交并生效
     */
    private void summitEffect() {
        // Invoking submiteffect re-enters beforeDoOperation with that key, which stamps fields and
        // saves a new bill first. The opsource variable carries the same value that
        // saveBeforeEffect passes to its save.
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_bill");
            this.getView().invokeOperation("submiteffect", option);
        } catch (Exception e) {
            // Any exception from invoking the operation is reported by appending its toString to
            // the localized failure text, and it is not rethrown.
            this.getView().showErrorNotification(ResManager.loadKDString("提交并生效失败！失败原因：",
                    "LabDispchBillPlugin_1", "hr-heo-formplugin", new Object[]{}) + e);
        }
    }

    /**
     * 入场
     */
    private void entryIntShip() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        long billId = (long) model.getValue("id");
        String enrollStatus = (String) model.getValue("enrollstatus");
        Date effectDate = (Date) model.getValue("effectdate");
        // Converts the effect date to a calendar date in the system default zone, so the time of
        // day is dropped. For example, an effect date of today at 23:00 becomes today, is not
        // after today, and passes; tomorrow at 00:10 is rejected.
        Instant instant = effectDate.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
        LocalDate effectLocalDate = localDateTime.toLocalDate();
        if (effectLocalDate.isAfter(LocalDate.now())) {
            view.showErrorNotification(ResManager.loadKDString("只能入职入场日期早于或等于今天的人员！",
                    "LabDispchBillPlugin_21", "hr-heo-formplugin", new Object[]{}));
            return;
        }
        // Status "-2" is the only one accepted, and the message names it as the pending status;
        // the date check runs first, so a future date is reported even when the status is also
        // wrong.
        boolean entryStatus = HRStringUtils.equals(enrollStatus, "-2");
        if (!entryStatus) {
            view.showErrorNotification(ResManager.loadKDString("只能选择入职状态为待生效的人员入场！",
                    "LabDispchBillPlugin_2", "hr-heo-formplugin", new Object[]{}));
            return;
        }
        // Opens the entry page modally in the sub-main tab target and passes the bill id as a
        // one-element JSON array under selectedRowIds; the close callback is keyed by the page id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setFormId(PAGE_ENTRY);
        formShowParameter.setCaption(ResManager.loadKDString("确认入场", "LabDispchBillPlugin_3",
                "hr-heo-formplugin", new Object[]{}));
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(new Object[]{billId}));
        } catch (IOException e) {
            // If serialization fails, the error is only logged and the page still opens without
            // selectedRowIds.
            logger.error(e);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PAGE_ENTRY));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 变更入场日期功能
     */
    private void chgEntryDate() {
        // Opens the entry-date change page with the bill id, as the entry page does, and adds a
        // checkDate map.
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(ResManager.loadKDString("变更入场日期", "LabDispchBillPlugin_4",
                "hr-heo-formplugin", new Object[]{}));
        formShowParameter.setFormId(PAGE_CHGENTRYDATE);
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(new Object[]{model.getValue("id")}));
        } catch (IOException e) {
            logger.error(e);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PAGE_CHGENTRYDATE));
        Date birthDay = (Date) model.getValue("birthday");
        Date disEntryDate = (Date) model.getValue("dispchentrytime");
        Map<String, String> dateMap = new HashMap<>();
        // Birthday and dispatch-company entry time are sent as yyyy-MM-dd strings, or null when
        // unset, so the opened page receives the same dates the local validator uses.
        dateMap.put("birthday", (birthDay != null) ? HRDateTimeUtils.format(birthDay, "yyyy-MM-dd") : null);
        dateMap.put("dispchentrytime", (disEntryDate != null) ? HRDateTimeUtils.format(disEntryDate, "yyyy-MM-dd") : null);
        formShowParameter.setCustomParam("checkDate", dateMap);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 脱离派遣
     */
    private void breakUpIntShp() {
        // Opens the dispatch-separation page modally and passes only the bill id; the close
        // callback is keyed by that page id.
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
        this.getView().showForm(formShowParameter);
    }

    /**
     * 触发单据提交并生效的提示
     */
    private void showSummitEffect() {
        String effectWord = getEffectWord();
        // Messages longer than 40 characters use the overload with a title and confirm type, and
        // shorter ones use the plain confirm. Both register the same callback id, so
        // confirmCallBack handles them alike.
        if (effectWord.length() > 40) {
            this.getView().showConfirm(ResManager.loadKDString("提交并生效单据提醒", "LabDispchBillPlugin_5",
                    "hr-heo-formplugin", new Object[]{}), effectWord, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(KEY_CONFIRM_EFFECT, this));
        } else {
            this.getView().showConfirm(effectWord, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(KEY_CONFIRM_EFFECT, this));
        }
    }

    private String getEffectWord() {
        // Builds the confirmation text as name, dispatch personnel number in parentheses, effect
        // date as yyyy-MM-dd, admin org name, a hyphen, position or job name, then the labor
        // relation type. For example, name N, number E1 and effect date 2024-03-01 give
        // "N(派遣人员编号E1)将在2024-03-01入场到…".
        StringBuilder effectWord = new StringBuilder();
        Date effectDate = (Date) this.getModel().getValue("effectdate");
        DynamicObject adminObject = (DynamicObject) this.getModel().getValue("aadminorg");
        DynamicObject positionObject = (DynamicObject) this.getModel().getValue("aposition");
        DynamicObject jobObject = (DynamicObject) this.getModel().getValue("ajob");
        String jobName = "";
        // The job name is only a fallback: the position name wins whenever a position is set, and
        // with neither set nothing follows the hyphen.
        if (jobObject != null) {
            jobName = jobObject.getString("name");
        }
        DynamicObject laborrelTypeObject = (DynamicObject) this.getModel().getValue("alaborreltype");
        effectWord = effectWord.append(this.getModel().getValue("name")).append(ResManager.loadKDString("(派遣人员编号",
                "LabDispchBillPlugin_6", "hr-heo-formplugin", new Object[]{}))
                .append(this.getModel().getValue("empnumber")).append(ResManager.loadKDString(")将在", "LabDispchBillPlugin_7",
                "hr-heo-formplugin", new Object[]{}))
                .append(HRDateTimeUtils.format(effectDate, "yyyy-MM-dd")).append(ResManager.loadKDString("入场到",
                "LabDispchBillPlugin_8", "hr-heo-formplugin", new Object[]{}))
                .append(adminObject.getString("name")).append('-')
                .append((positionObject != null ? positionObject.getString("name") : jobName))
                .append(ResManager.loadKDString("，用工关系类型为", "LabDispchBillPlugin_9", "hr-heo-formplugin",
                        new Object[]{}))
                .append(laborrelTypeObject.getString("name"))
                .append(ResManager.loadKDString("，请再次确认！", "LabDispchBillPlugin_10", "hr-heo-formplugin",
                        new Object[]{}));
        return effectWord.toString();
    }

    /**
     * 提交并生效前保存单据
     */
    private void saveBeforeEffect(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        //当前操作是否是提交并生效
        boolean isEffectOp = HRStringUtils.equals(formOperate.getOperateKey(), "submiteffect");
        // The id comes from the view through the helper and is the same id setHiddenField wrote
        // for a new bill.
        Long personId = LabDispchBillHelper.getInstance().getBillId(this.getView());
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_labdispchbill");

        // An already stored bill is not saved again here, so its submit relies on the data already
        // persisted.
        if (isEffectOp && !billHelper.isExists(personId)) {

            OperateOption option = OperateOption.create();
            option.setVariableValue("opsource", "opresource_bill");
            //调用保存服务
            DynamicObject[] dataEntities = new DynamicObject[]{this.getModel().getDataEntity(true)};
            // Runs the save operation directly on the current data entity, outside the form's own
            // save flow, so this plugin's save branch (format and re-onboarding checks) is not
            // re-run.
            OperationResult result = OperationServiceHelper.executeOperate("save", "heo_labdispchbill", dataEntities,
                    option);
            // A failed save cancels submiteffect, so nothing is submitted for a bill that was
            // never stored, and the save message is logged.
            if (!result.isSuccess()) {
                args.setCancel(true);
                logger.error("提交生效前的保存出错了，报错信息：" + result.getMessage());
            } else {
                //刷新状态为查看
                BillView view = (BillView) this.getView();
                // After a successful save, the form switches to view status, caches its show
                // parameter and invokes refresh; refresh bypasses the status comparison in
                // beforeDoOperation.
                view.setBillStatus(BillOperationStatus.VIEW);
                this.getView().cacheFormShowParameter();
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 保存操作前设置字段信息值
     */
    private void setFieldValue() {
        IDataModel model = this.getModel();
        // Stamps the bill source code, the current user as modifier and the current time before
        // every save or submit-and-effect.
        model.setValue("billresource", "4");
        model.setValue("modifier", RequestContext.get().getUserId());
        model.setValue("modifytime", new Date());
        // Copies the personal email into email after checkFormater has compared them. Email
        // therefore holds the value from the last save, which lets the next save skip the
        // duplicate check when the personal email is unchanged.
        model.setValue("email", model.getValue("peremail"));

        //设置默认头像
        String headsculpture = (String) this.getModel().getValue("picturefield");
        // An empty picture path is replaced by the default avatar path, the same default
        // setOtherFieldInfo uses when loading.
        if (HRStringUtils.isEmpty(headsculpture)) {
            this.getModel().setValue("picturefield", "/images/pc/emotion/default_person_82_82.png");
        }

        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_labdispchbill");
        // Only for a bill not yet stored: the employee number previewed at binding is replaced by
        // one from getEmpNumber(true), which consumes a number from the code rule, and a new
        // barcode is generated with the "DIS" prefix argument.
        boolean isExist = billHelper.isExists(model.getValue("id"));
        if (!isExist) {
            //设置员工工号
            model.setValue("empnumber", getEmpNumber(true));
            model.setValue("barcode", NumberGenerater.getInstance().generaterNextNumber(new Date(), "DIS"));
        }
    }

    /**
     * 表单格式校验
     */
    private boolean checkFormater() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Checks run in a fixed order and stop at the first failure, each showing its own error:
        // job or position, minimum age 16, certificate format, email uniqueness, then mobile
        // uniqueness.
        DynamicObject job = (DynamicObject) this.getModel().getValue("ajob");
        DynamicObject position = (DynamicObject) this.getModel().getValue("aposition");
        if (job == null && position == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("岗位与职位至少填写一个！",
                    "LabDispchBillPlugin_11", "hr-heo-formplugin", new Object[]{}));
            return false;
        }

        // The age field is compared as an int; an age of 15 fails, and 16 passes.
        int age = (int) this.getModel().getValue("age");
        if (age < 16) {
            this.getView().showErrorNotification(ResManager.loadKDString("最小就业年龄必须大于等于16岁",
                    "LabDispchBillPlugin_12", "hr-heo-formplugin", new Object[]{}));
            return false;
        }

        //证件号码校验
        DynamicObject certifyTypeObject = (DynamicObject) model.getValue("certificatetype");
        String certifyNumber = (String) model.getValue("certificatenumber");
        if (!certifySaveCheck(certifyTypeObject, certifyNumber)) {
            return false;
        }

        // The bill id is passed to the uniqueness checks along with the value under test.
        Long billId = LabDispchBillHelper.getInstance().getBillId(this.getView());
        StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();
        //邮箱重复性校验
        String email = (String) model.getValue("email");
        String peremail = (String) model.getValue("peremail");
        // The duplicate-email check runs only when the personal email differs from the value
        // copied at the last save, as described in setFieldValue; an unchanged email skips it.
        if (!HRStringUtils.equals(email, peremail)) {
            boolean valid = stdOnbrdCommon.emailSaveCheck(peremail, billId, view);
            if (!valid) {
                return false;
            }
        }
        //手机唯一性校验
        String mobile = (String) model.getValue("mobile");
        // Mobile uniqueness is checked on every call, whether or not the number changed.
        if (!stdOnbrdCommon.mobileSaveCheck(mobile, billId, view)) {
            return false;
        }
        return true;
    }

    /**
     * 设置隐藏字段信息
     */
    private void setHiddenField() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Long billId = LabDispchBillHelper.getInstance().getBillId(this.getView());
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_labdispchbill");
        // A stored bill gets its dependent data loaded; a new one gets its id, today's dates, the
        // current user as applier, filler and creator, a previewed number and barcode, and hidden
        // action buttons.
        if (billHelper.isExists(billId)) {
            setOtherFieldInfo(billId);//设置除隐藏字段外的其他字段信息
        } else {
            model.setValue("id", billId);
            String userId = RequestContext.get().getUserId();
            LocalDate now = LocalDate.now();
            ZoneId zone = ZoneId.systemDefault();
            // Applied, fill-in and creation dates are all set to midnight at the start of today in
            // the system zone; a bill opened at 15:30 still records 00:00.
            Instant instant = now.atStartOfDay().atZone(zone).toInstant();
            //申请人
            model.setValue("applier", userId);
            //申请日期
            model.setValue("applydate", Date.from(instant));
            //填写人
            model.setValue("filliner", userId);
            //填写日期
            model.setValue("fillindate", Date.from(instant));
            //创建人
            model.setValue("creator", userId);
            //创建时间
            model.setValue("createtime", Date.from(instant));
            //设置员工工号
            model.setValue("empnumber", getEmpNumber(false));
            //设置条码:
            model.setValue("barcode", NumberGenerater.getInstance().generaterNextNumber(new Date(), "DIS"));
            view.setVisible(Boolean.FALSE, "btn_entry", "btn_chgentdate", "btn_breakup", BAR_REFRESH);
        }
        // Visibility then follows the enrollment status. "-1" and "2" hide the action, audit,
        // modify and refresh items; "1" hides the actions and shows refresh only for a stored
        // bill; "-2" shows the actions and refresh. Any other value keeps the visibility already
        // set.
        String entollStatus = (String) model.getValue("enrollstatus");
        if ("-1".equals(entollStatus) || "2".equals(entollStatus)) {
            view.setVisible(Boolean.FALSE, "btn_entry", "btn_chgentdate", "btn_breakup", "bar_audit",
                    "bar_modify", BAR_REFRESH);
        } else if ("1".equals(entollStatus)) {
            view.setVisible(Boolean.FALSE, "btn_entry", "btn_chgentdate", "btn_breakup");
            if (billHelper.isExists(billId)) {
                view.setVisible(Boolean.TRUE, BAR_REFRESH);
            }
        } else if ("-2".equals(entollStatus)) {
            view.setVisible(Boolean.TRUE, "btn_entry", "btn_chgentdate", "btn_breakup", BAR_REFRESH);
        }

    }

    /**
     * 填充其他字段值
     */
    private void setOtherFieldInfo(long billId) {
        //设置联系信息
        DynamicObject contactObject = QueryContactData.queryPerMsgInfo(billId);
        IDataModel model = this.getModel();
        //设置籍贯、户籍所在地和政治面貌
        DynamicObject regionObject = QueryPerregionData.queryPerregion(billId);
        if (regionObject != null) {
            this.getModel().setValue("nativeplace", regionObject.get("nativeplace"));
            this.getModel().setValue("regresidencena", regionObject.get("regresidencena"));
            this.getModel().setValue("politicalstatus", regionObject.get("politicalstatus"));
        }
        //联系信息
        if (contactObject != null) {
            model.setValue("peremail", contactObject.get("peremail"));
            model.setValue("live", contactObject.get("live"));
            model.setValue("liveaddress", contactObject.get("liveaddress"));
            // The live-show text is the full administrative division name, an underscore, then the
            // address, for example "X_Y" for division X and address Y; it is blank when the
            // address is empty.
            String liveShow = AdminDivisionHelper.getFullName(contactObject.getString("live")) + "_" + contactObject.getString("liveaddress");
            model.setValue("liveshow", HRStringUtils.isEmpty(contactObject.getString("liveaddress")) ? "" :
                    liveShow);
        }
        //个人信息
        DynamicObject perInfoObject = QueryPersonData.queryPernontsprop(billId);
        if (perInfoObject != null) {
            model.setValue("birthday", perInfoObject.get("birthday"));
            model.setValue("age", perInfoObject.get("age"));
            String headsculpture = perInfoObject.getString("headsculpture");
            model.setValue("picturefield", HRStringUtils.isEmpty(headsculpture) ? "/images/pc/emotion/default_person_82_82.png" :
                    headsculpture);
            // Reference fields are set from the "*.id" paths, so the model receives ids rather
            // than the loaded objects.
            model.setValue("nationality", perInfoObject.getLong("nationality.id"));
            model.setValue("folk", perInfoObject.getLong("folk.id"));
            model.setValue("marriagestatus", perInfoObject.getLong("marriagestatus.id"));
            model.setValue("procreatstatus", perInfoObject.getLong("procreatstatus.id"));
            model.setValue("healthstatus", perInfoObject.getLong("healthstatus.id"));
            model.setValue("isworkexp", perInfoObject.get("isworkexp"));
            model.setValue("beginservicedate", perInfoObject.get("beginservicedate"));
        }
        //派遣公司信息
        HRBaseServiceHelper labdispchHelper = new HRBaseServiceHelper("heo_emplabdispch");
        QFilter personFilter = new QFilter("person", "=", billId);
        DynamicObject[] labDispchDys = labdispchHelper.loadDynamicObjectArray(new QFilter[]{personFilter});
        // When several dispatch records match the person, only the first one returned is used;
        // with none, the company fields stay as bound.
        if (labDispchDys.length != 0) {
            DynamicObject dispchCompanyDy = labDispchDys[0].getDynamicObject("dispchcompany");
            model.setValue("dispchcompany", dispchCompanyDy.getLong("id"));
            model.setValue("dispchentrytime", labDispchDys[0].getDate("dispchentrytime"));
            model.setValue("servicestatus", dispchCompanyDy.getString("servicestatus"));
            model.setValue("sereffectdate", dispchCompanyDy.getDate("sereffectdate"));
            model.setValue("serlosedate", dispchCompanyDy.getDate("serlosedate"));
            model.setValue("supplierlevel", dispchCompanyDy.getDynamicObject("supplierlevel").getLong("id"));
            // 取系统联系方式
            DynamicObjectCollection contactCollection = dispchCompanyDy.getDynamicObjectCollection("entryentity");
            // Uses the same first-flagged system contact rule as the dispatch company change in
            // propertyChanged.
            List<DynamicObject> sysContact = contactCollection.stream().filter(dy ->
                    dy.getBoolean("issyscontact")).collect(Collectors.toList());
            model.setValue("contactname", new LocaleString(sysContact.get(0).getString("contactname")));
            model.setValue("contactphone", sysContact.get(0).getString("mobile"));
            model.setValue("landline", sysContact.get(0).getString("landline"));
            model.setValue("contactemail", sysContact.get(0).getString("email"));
        }
    }

    /**
     * 证件号码格式校验
     */
    private boolean certifySaveCheck(DynamicObject certifyTypeObject, String number) {
        //证件格式验证
        String msg = HEOFormatUtils.certfTypeCheck(certifyTypeObject.getString("id"), number);
        if (!HRStringUtils.isEmpty(msg)) {
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    private void checkBirthDayValid(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String fieldKey = e.getProperty().getName();
        // Clearing a date skips all checks. Errors below clear the changed field, and that
        // clearing re-enters propertyChanged, which stops here because the value is now null.
        if (model.getValue(fieldKey) == null) {
            return;
        }
        Date entryDate = (Date) model.getValue("effectdate");
        Date birthDay = (Date) model.getValue("birthday");
        Date disEntryDate = (Date) model.getValue("dispchentrytime");
        if ("effectdate".equals(fieldKey)) {
            // The past-date warning compares the effect date, via dayBefore, with the current time
            // shifted back by one day.
            boolean isComCurrDay = HRDateTimeUtils.dayBefore(entryDate, HRDateTimeUtils.addDay(new Date(), -1L));
            // Without a birthday, only the past-date warning applies. With one, the order is:
            // before the birthday gives an error and clears the field; under 16 gives a tip and
            // stops; in the past gives a tip and stops.
            if (birthDay == null && isComCurrDay) {
                view.showTipNotification(ResManager.loadKDString("入场日期早于当前日期，请慎重选择",
                        "LabDispchBillPlugin_13", "hr-heo-formplugin", new Object[]{}));
            } else if (birthDay != null) {
                if (HRDateTimeUtils.dayBefore(entryDate, birthDay)) {
                    view.showErrorNotification(ResManager.loadKDString("入场日期不能早于出生日期",
                            "LabDispchBillPlugin_14", "hr-heo-formplugin", new Object[]{}));
                    model.setValue(fieldKey, null);
                    return;
                }
                boolean isSixteenValid = LabDispchBillHelper.getInstance().isEntryDateValid(Collections.singletonList(birthDay),
                        entryDate);
                if (!isSixteenValid) {
                    view.showTipNotification(ResManager.loadKDString("入场日期早于最早法定工作年龄16岁，请慎重选择",
                            "LabDispchBillPlugin_15", "hr-heo-formplugin", new Object[]{}));
                    return;
                }
                if (isComCurrDay) {
                    view.showTipNotification(ResManager.loadKDString("入场日期早于当前日期，请慎重选择",
                            "LabDispchBillPlugin_13", "hr-heo-formplugin", new Object[]{}));
                    return;
                }
            }
            // The dispatch-company comparison is reached only when no earlier step returned; it is
            // a tip and leaves the value in place.
            if (disEntryDate != null && HRDateTimeUtils.dayBefore(entryDate, disEntryDate)) {
                view.showTipNotification(ResManager.loadKDString("派遣人员入场日期早于入职派遣公司的日期，请慎重选择",
                        "LabDispchBillPlugin_16", "hr-heo-formplugin", new Object[]{}));
            }
        } else if ("dispchentrytime".equals(fieldKey)) {
            // The dispatch-company entry time is checked against the birthday first: being earlier
            // is an error that clears the field, and being under 16 is a tip that stops further
            // checks.
            if (birthDay != null) {
                if (HRDateTimeUtils.dayBefore(disEntryDate, birthDay)) {
                    view.showErrorNotification(ResManager.loadKDString("入职日期不能早于出生日期",
                            "LabDispchBillPlugin_17", "hr-heo-formplugin", new Object[]{}));
                    model.setValue(fieldKey, null);
                    return;
                }
                boolean isSixteenValid = LabDispchBillHelper.getInstance().isEntryDateValid(Collections.singletonList(birthDay),
                        disEntryDate);
                if (!isSixteenValid) {
                    view.showTipNotification(ResManager.loadKDString("入职日期早于最早法定工作年龄16岁，请慎重选择",
                            "LabDispchBillPlugin_18", "hr-heo-formplugin", new Object[]{}));
                    return;
                }
            }
            // Uses the same argument order as the effect-date branch, so both branches warn on the
            // same condition, effect date before the dispatch-company entry time.
            if (entryDate != null && HRDateTimeUtils.dayBefore(entryDate, disEntryDate)) {
                view.showTipNotification(ResManager.loadKDString("派遣人员入场日期早于入职派遣公司的日期，请慎重选择",
                        "LabDispchBillPlugin_16", "hr-heo-formplugin", new Object[]{}));
            }
        } else if ("birthday".equals(fieldKey)) {
            // With both dates set, the birthday is cleared if either date falls before it, and the
            // message names which. For example, birthday 2010-05-01, effect date 2009-01-01 and
            // dispatch entry 2011-01-01 give the effect-date error only.
            if (entryDate != null && disEntryDate != null) {
                if (HRDateTimeUtils.dayBefore(entryDate, birthDay) && HRDateTimeUtils.dayBefore(disEntryDate, birthDay)) {
                    view.showErrorNotification(ResManager.loadKDString("入场日期和入职日期都不能早于出生日期",
                            "LabDispchBillPlugin_19", "hr-heo-formplugin", new Object[]{}));
                    model.setValue(fieldKey, null);
                    return;
                } else if (HRDateTimeUtils.dayBefore(entryDate, birthDay)) {
                    view.showErrorNotification(ResManager.loadKDString("入场日期不能早于出生日期",
                            "LabDispchBillPlugin_14", "hr-heo-formplugin", new Object[]{}));
                    model.setValue(fieldKey, null);
                    return;
                } else if (HRDateTimeUtils.dayBefore(disEntryDate, birthDay)) {
                    view.showErrorNotification(ResManager.loadKDString("入职日期不能早于出生日期",
                            "LabDispchBillPlugin_17", "hr-heo-formplugin", new Object[]{}));
                    model.setValue(fieldKey, null);
                    return;
                }
                // Both age-16 results are computed before reporting, so a single combined tip can
                // cover the case where both dates fail.
                boolean isSixteenEntryValid = LabDispchBillHelper.getInstance().isEntryDateValid(Collections.singletonList(birthDay),
                        entryDate);
                boolean isSixteenDisValid = LabDispchBillHelper.getInstance().isEntryDateValid(Collections.singletonList(birthDay),
                        disEntryDate);
                if (!isSixteenDisValid && !isSixteenEntryValid) {
                    view.showTipNotification(ResManager.loadKDString("入场日期和入职日期早于最早法定工作年龄16岁，请慎重选择",
                            "LabDispchBillPlugin_20", "hr-heo-formplugin", new Object[]{}));
                } else if (!isSixteenEntryValid) {
                    view.showTipNotification(ResManager.loadKDString("入场日期早于最早法定工作年龄16岁，请慎重选择",
                            "LabDispchBillPlugin_15", "hr-heo-formplugin", new Object[]{}));
                } else if (!isSixteenDisValid) {
                    view.showTipNotification(ResManager.loadKDString("入职日期早于最早法定工作年龄16岁，请慎重选择",
                            "LabDispchBillPlugin_18", "hr-heo-formplugin", new Object[]{}));
                }
            } else if (entryDate != null) {
                if (HRDateTimeUtils.dayBefore(entryDate, birthDay)) {
                    view.showErrorNotification(ResManager.loadKDString("入场日期不能早于出生日期",
                            "LabDispchBillPlugin_14", "hr-heo-formplugin", new Object[]{}));
                    model.setValue(fieldKey, null);
                    return;
                }
                boolean isSixteenValid = LabDispchBillHelper.getInstance().isEntryDateValid(Collections.singletonList(birthDay),
                        entryDate);
                if (!isSixteenValid) {
                    view.showTipNotification(ResManager.loadKDString("入场日期早于最早法定工作年龄16岁，请慎重选择",
                            "LabDispchBillPlugin_15", "hr-heo-formplugin", new Object[]{}));
                }
            } else if (disEntryDate != null) {
                if (HRDateTimeUtils.dayBefore(disEntryDate, birthDay)) {
                    view.showErrorNotification(ResManager.loadKDString("入职日期不能早于出生日期",
                            "LabDispchBillPlugin_17", "hr-heo-formplugin", new Object[]{}));
                    model.setValue(fieldKey, null);
                    return;
                }
                boolean isSixteenValid = LabDispchBillHelper.getInstance().isEntryDateValid(Collections.singletonList(birthDay),
                        disEntryDate);
                if (!isSixteenValid) {
                    view.showTipNotification(ResManager.loadKDString("入职日期早于最早法定工作年龄16岁，请慎重选择",
                            "LabDispchBillPlugin_18", "hr-heo-formplugin", new Object[]{}));
                }
            }
        }
    }

    /**
     * 生成员工工号
     */
    private String getEmpNumber(boolean isConsume) {
        // An empty bill object is the context for the "heo_labdischnumcoderule" code rule.
        // Consuming mode takes the number via getNumber; otherwise readNumber previews the next
        // number, which is used for display on new bills.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_labdispchbill");
        DynamicObject enrollInfo = serviceHelper.generateEmptyDynamicObject();
        CodeRuleInfo numberCodeRule = CodeRuleServiceHelper.getCodeRule("heo_labdischnumcoderule", enrollInfo, null);
        if (isConsume) {
            return CodeRuleServiceHelper.getNumber(numberCodeRule, enrollInfo);
        } else {
            return CodeRuleServiceHelper.readNumber(numberCodeRule, enrollInfo);
        }
    }
}
