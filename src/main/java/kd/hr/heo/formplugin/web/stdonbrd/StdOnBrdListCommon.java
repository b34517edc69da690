/*
 * Adds follow-up behaviour to the list of standard onboarding bills. After a list operation
 * succeeds, it loads the pre-enrollment records for the selected rows and, depending on the
 * operation key, sorts each record into eligible or rejected by its audit status. With one
 * selected row it acts at once, either by invoking the operation or by asking a confirmation
 * question. With several rows it opens a confirmation page that lists every record with its
 * verdict and reason, and a separate show-page class handles that page. Answers to the single-row
 * questions come back through confirmCallBack, which re-reads the current selection before
 * deleting, discarding or submitting and making effective. It also swaps empty photo cells for a
 * default avatar image.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.checkenum.IsNotEnum;
import kd.hr.heo.common.util.ConfirmPageUtil;
import kd.hr.heo.formplugin.web.stdonbrd.showPage.DeleteOnbrdShowPage;

/**
 * @ClassName: StdOnBrdListCommon
 * @Description: 标准入职个人列表联动
 */
public class StdOnBrdListCommon extends AbstractListPlugin {

    // 确认回调ID
    private static final String KEY_CONFIRM_DELETE = "confirm_delete";
    /**
     * Callback ids matched in confirmCallBack. discardOnbrd and deleteOnbrd pass the literal
     * strings "confirm_discard" and "confirm_delete" rather than these constants, so a changed
     * value here must be changed there too, or the answer is silently ignored.
     */
    private static final String KEY_CONFIRM_DISCARD = "confirm_discard";
    /**
     * showSingleEffect also passes the literal "confirm_effect" to both of its confirm boxes, so
     * this value and those literals have to stay equal for effectConfirmCallBack to run.
     */
    private static final String KEY_CONFIRM_EFFECT = "confirm_effect";

    // 操作标识符
    private static final String OP_DONOTHING_SUBMIT = "donothing_submit";
    /**
     * Keys compared against the operation key in afterDoOperation. The work happens only after the
     * operation with one of these keys has already reported success. The handlers then invoke
     * submitlist, unsubmit or discardlist, call the delete helper, or ask for confirmation before
     * submiteffect.
     */
    private static final String OP_DONOTHING_UNSUBMIT = "donothing_unsubmit";
    private static final String OP_DONOTHING_SUBMIEFFECT = "donothing_submieffect";
    private static final String OP_DONOTHING_INVALID = "donothing_invalid";
    private static final String OP_DONOTHING_DELETE = "donothing_delete";

    /**
     * 处理照片字段，照片为空时显示默认头像
     * 
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // The base formatting runs first. This override only replaces the formatted value of the
        // picturefield column, so every other column keeps what the base produced.
        super.packageData(e);
        // The event source is cast to the descriptor of the column being rendered. Its field key
        // picks out the photo column, and the check runs once per cell.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        if (HRStringUtils.equals(columnDesc.getFieldKey(), "picturefield")) {
            DynamicObject onbrdObject = e.getRowData();
            String photo = onbrdObject.getString("picturefield");
            // The literal text "null" is treated like a blank value, so both render the default
            // avatar path instead of a broken image reference.
            if (HRStringUtils.isEmpty(photo) || "null".equals(photo)) {
                photo = "/images/pc/emotion/default_person_82_82.png";
            }
            // Set for every photo cell, so a non-empty stored path passes through unchanged as the
            // display value.
            e.setFormatValue(photo);
        }
    }

    /**
     * @description: 列表操作完触发
     * @param e:
     * @return: void
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Only a non-null, successful result leads to follow-up work. A failed operation leaves
        // the list and selection untouched, and nothing below runs.
        if (operationResult != null && operationResult.isSuccess()) {
            IListView listview = (IListView)this.getView();
            // The selection is read at this moment for the handlers below. The confirm callbacks
            // later read the selection again when the user answers instead of reusing these rows.
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();

            // 获取预入职信息
            DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());

            // 根据操作标识符处理单据信息
            switch (operateKey) {
                // 处理增量单据列表中提交操作
                case OP_DONOTHING_SUBMIT:
                    submitOnbrd(selectedRows, objects);
                    break;
                // 处理增量单据列表中撤销操作
                case OP_DONOTHING_UNSUBMIT:
                    unSubmitOnbrd(selectedRows, objects);
                    break;
                // 处理增量单据列表中提交并生效操作
                case OP_DONOTHING_SUBMIEFFECT:
                    effectOnbrd(selectedRows, objects);
                    break;
                // 处理增量单据列表中删除操作
                case OP_DONOTHING_DELETE:
                    deleteOnbrd(selectedRows, objects);
                    break;
                // 处理增量单据列表中废弃操作
                case OP_DONOTHING_INVALID:
                    discardOnbrd(selectedRows, objects);
                    break;
                default:
            }
        }
    }

    /**
     * @description: 弹框回调处理方法
     * @param messageBoxClosedEvent:
     * @return: void
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base callback runs first. After it, only the three callback ids raised by this class
        // are dispatched, and any other id reaches the empty default.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // 删除
            case KEY_CONFIRM_DELETE:
                deleteConfirmCallBack(messageBoxClosedEvent);
                break;
            // 废弃
            case KEY_CONFIRM_DISCARD:
                discardConfirmCallBack(messageBoxClosedEvent);
                break;
            // 提交并生效
            case KEY_CONFIRM_EFFECT:
                effectConfirmCallBack(messageBoxClosedEvent);
                break;
            default:
        }
    }

    /**
     * @description: 删除确认界面点击回调方法
     * @param messageBoxClosedEvent:
     * @return: void
     */
    private void deleteConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only an explicit Yes goes ahead. No, or closing the box, does nothing at all, not even a
        // refresh.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView)this.getView();
            // The keys are taken from the selection as it is when the user answers, not from when
            // the box was opened.
            Object[] pkIds = listview.getSelectedRows().getPrimaryKeyValues();
            DeleteOnbrdShowPage stdOnbrdDelte = new DeleteOnbrdShowPage();
            // Deletion goes through DeleteOnbrdShowPage.deleAllInfo rather than a list operation.
            // objectToLong requires every selected key to be a Long.
            OperationResult result = stdOnbrdDelte.deleAllInfo(objectToLong(pkIds));
            // A successful result shows a fixed localized message. A failed one shows the message
            // carried by the result.
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功", "StdOnBrdListCommon_0", "hr-heo-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(result.getMessage());
            }
            // The list is refreshed after success and after failure alike, so it shows whatever
            // was actually removed.
            listview.refresh();
        }
    }

    /**
     * @description: 废弃确认界面点击回调方法
     * @param messageBoxClosedEvent:
     * @return: void
     */
    private void discardConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // As with delete, only Yes proceeds. The discard itself runs here, after the earlier
        // discard trigger has already succeeded.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView)this.getView();
            Object[] pkIds = listview.getSelectedRows().getPrimaryKeyValues();
            try {
                // The option marks the call as coming from the list and carries the selected keys
                // serialized as JSON. The checked IOException caught below comes from a call
                // inside this block.
                OperateOption option = OperateOption.create();
                option.setVariableValue("opsource", "opresource_list");
                option.setVariableValue("opresource_pkids", HRJSONUtils.toString(pkIds));
                // Runs discardlist on heo_stdonbrdbill for all the selected keys in a single call.
                // The verdict computed in discardOnbrd is not rechecked at this point.
                OperationResult result = OperationServiceHelper.executeOperate("discardlist", "heo_stdonbrdbill", pkIds,
                    option);
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("废弃成功！", "StdOnBrdListCommon_1", "hr-heo-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(result.getMessage());
                }
                // The list is refreshed on success, on a failed result and, in the catch below, on
                // an exception, so it never shows stale rows.
                listview.refresh();
            } catch (IOException e) {
                // The exception is appended through its string form after the localized prefix, so
                // the user sees the exception type and message.
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("废弃失败！失败原因：", "StdOnBrdListCommon_2", "hr-heo-formplugin", new Object[0])
                            + e);
                listview.refresh();
            }
        }
    }

    /**
     * @description: 提交并生效确认界面点击回调方法
     * @param messageBoxClosedEvent:
     * @return: void
     */
    private void effectConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Accepts both OK and Yes. showSingleEffect opens its box with OKCancel, so OK is the
        // answer that arrives from the single-row path.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK
            || messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView)this.getView();
            // The keys are re-read from the current selection when the answer arrives, as in the
            // other callbacks.
            Object[] pkIds = listview.getSelectedRows().getPrimaryKeyValues();
            try {
                OperateOption option = OperateOption.create();
                option.setVariableValue("opsource", "opresource_list");
                option.setVariableValue("opresource_pkids", HRJSONUtils.toString(pkIds));
                // Invokes submiteffect through the view with the list source marker and the JSON
                // keys. That key matches no case in afterDoOperation, so its completion does not
                // come back into effectOnbrd.
                this.getView().invokeOperation("submiteffect", option);
                listview.refresh();
            } catch (Exception e) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("提交并生效失败！失败原因：", "StdOnBrdListCommon_4", "hr-heo-formplugin", new Object[0])
                            + e);
                listview.refresh();
            }
        }
    }

    /**
     * @description: 处理单据提交操作
     * @param selectedRows: 选中要操作的单据
     * @param objects: 对应选中单据的预入职信息(包含所有信息的)
     * @return: void
     */
    private void submitOnbrd(ListSelectedRowCollection selectedRows, DynamicObject[] objects) {
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // An empty selection yields zero keys. The user is then only told to select bills, and no
        // record is examined.
        if (pkIds.length <= 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择需要提交的单据！", "StdOnBrdListCommon_5", "hr-heo-formplugin", new Object[0]));
        } else {
            // isSubmit gets a verdict for every record, keyed by the record's id string.
            // isSubmitReason gets an entry only for rejected records, and
            // getTemplateExportDataList reads both maps.
            Integer fitPerson = 0, noFitPerson = 0;
            HashMap<String, IsNotEnum> isSubmit = new HashMap<>();
            HashMap<String, Object> isSubmitReason = new HashMap<>();
            for (DynamicObject dynamicObject : objects) {
                String auditStatus = dynamicObject.getString("auditstatus");
                // Audit status A or G is eligible, and every other status is rejected with the
                // draft-only message. For example, statuses A, C and G give fitPerson 2 and
                // noFitPerson 1.
                if (HRStringUtils.equals("A", auditStatus)
                    || HRStringUtils.equals("G", auditStatus)) {
                    // 适合操作的人员数目
                    fitPerson++;
                    isSubmit.put(dynamicObject.getString("id"), IsNotEnum.IS);
                } else {
                    noFitPerson++;
                    isSubmit.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isSubmitReason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("只可提交审批状态为暂存的单据！", "StdOnBrdListCommon_6", "hr-heo-formplugin", new Object[0]));
                }
            }
            // When no record is eligible, nothing is invoked and one summary error replaces the
            // per-record table.
            if (fitPerson > 0) {
                IListView listview = (IListView)this.getView();
                // With a single selected key and fitPerson above zero, that one record is
                // eligible. The confirmation page is skipped and submitlist is invoked directly.
                if (pkIds.length <= 1) {
                    try {
                        // The option carries the list source marker and the selected keys as JSON,
                        // which the invoked operation receives.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("opsource", "opresource_list");
                        option.setVariableValue("opresource_pkids", HRJSONUtils.toString(pkIds));
                        this.getView().invokeOperation("submitlist", option);
                        // The list is refreshed after the invocation returns, and in the catch
                        // below as well, so a failure still reloads the rows.
                        listview.refresh();
                    } catch (Exception e) {
                        this.getView()
                            .showErrorNotification(
                                ResManager.loadKDString("提交失败！失败原因：", "StdOnBrdListCommon_8", "hr-heo-formplugin", new Object[0])
                                    + e.getMessage());
                        listview.refresh();
                    }
                } else {
                    // Two or more keys: the table includes every record, eligible or not, with its
                    // verdict and reason, under submit-specific headers.
                    List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects, isSubmit, isSubmitReason);
                    List<HRExportHeadObject> headDataList = getSubmitHeadDataList();
                    // getConfirmPage receives the total, eligible and rejected counts as strings,
                    // the unit word and three captions, the table and headers, the show-page class
                    // name, the method name it calls, and the verdict map. For example, 5 selected
                    // with 3 eligible passes "5", "3" and "2".
                    FormShowParameter formShowParameter =
                        ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length), String.valueOf(fitPerson),
                            String.valueOf(noFitPerson),
                            ResManager.loadKDString("人", "StdOnBrdListCommon_9", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("执行提交", "StdOnBrdListCommon_10", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作提交", "StdOnBrdListCommon_11", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("提交确认数据", "StdOnBrdListCommon_12", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList,
                            "kd.hr.heo.formplugin.web.stdonbrd.showPage.SubmitOnbrdShowPage",
                            "showSubmitNotarizePage", isSubmit);
                    formShowParameter
                        .setCaption(ResManager.loadKDString("提交确认", "StdOnBrdListCommon_13", "hr-heo-formplugin", new Object[0]));
                    // The confirmation page handles the actual submit. Nothing more happens in
                    // this class until that page acts.
                    this.getView().showForm(formShowParameter);
                }
            } else {
                // Shown only when every selected record was rejected. It reuses the same
                // draft-only message as the per-record reasons.
                this.getView().showErrorNotification(
                    ResManager.loadKDString("只可提交审批状态为暂存的单据！", "StdOnBrdListCommon_6", "hr-heo-formplugin", new Object[0]));
            }
        }
    }

    /**
     * @description: 处理单据提交撤销操作
     * @param selectedRows: 选中要操作的单据
     * @param objects: 对应选中单据的预入职信息(包含所有信息的)
     * @return: void
     */
    private void unSubmitOnbrd(ListSelectedRowCollection selectedRows, DynamicObject[] objects) {
        // 暂存、已废弃、审批通过且已生效的单据不可撤销
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // As in submit, an empty selection stops here with a prompt and examines no records.
        if (pkIds.length <= 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择需要撤销的单据！", "StdOnBrdListCommon_14", "hr-heo-formplugin", new Object[0]));
        } else {
            // The verdict map covers every record, and the reason map only the rejected ones,
            // following the same pattern as submitOnbrd.
            Integer fitPerson = 0, noFitPerson = 0;
            HashMap<String, IsNotEnum> isUnSubmit = new HashMap<>();
            HashMap<String, Object> isUnSubmitReason = new HashMap<>();
            for (DynamicObject dynamicObject : objects) {
                String auditStatus = dynamicObject.getString("auditstatus");
                String enrollstatus = dynamicObject.getString("enrollstatus");
                // The rules are checked in order. A is rejected as draft and F as discarded. C is
                // rejected only when enrollstatus is also 2, described as approved and effective.
                // For example, C with enrollstatus 1 is eligible, but C with 2 is not.
                if (HRStringUtils.equals("A", auditStatus)) {
                    noFitPerson++;
                    isUnSubmit.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isUnSubmitReason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("当前单据为暂存不可撤销", "StdOnBrdListCommon_15", "hr-heo-formplugin", new Object[0]));
                } else if (HRStringUtils.equals("F", auditStatus)) {
                    noFitPerson++;
                    isUnSubmit.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isUnSubmitReason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("当前单据为废弃不可撤销", "StdOnBrdListCommon_73", "hr-heo-formplugin", new Object[0]));
                } else if (HRStringUtils.equals("C", auditStatus)
                    && HRStringUtils.equals("2", enrollstatus)) {
                    noFitPerson++;
                    isUnSubmit.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isUnSubmitReason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("当前单据为审批通过（已生效）不可撤销", "StdOnBrdListCommon_16", "hr-heo-formplugin",
                            new Object[0]));
                } else {
                    fitPerson++;
                    isUnSubmit.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }

            // With no eligible record, the combined message lists all three rejection kinds
            // instead of a per-record reason.
            if (fitPerson > 0) {
                IListView listview = (IListView)this.getView();
                // A single eligible selection invokes unsubmit directly with the list marker and
                // JSON keys, with no confirmation step.
                if (pkIds.length <= 1) {
                    try {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("opsource", "opresource_list");
                        option.setVariableValue("opresource_pkids", HRJSONUtils.toString(pkIds));
                        this.getView().invokeOperation("unsubmit", option);
                        listview.refresh();
                    } catch (Exception e) {
                        // The failure text appends the exception's string form, and the list is
                        // still refreshed afterwards.
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("撤销失败！失败原因：", "StdOnBrdListCommon_17", "hr-heo-formplugin", new Object[0]) + e);
                        listview.refresh();
                    }
                } else {
                    // Several selections get a table of all records with the unsubmit verdicts and
                    // reasons, and UnSubmitOnbrdShowPage handles the page.
                    List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects, isUnSubmit, isUnSubmitReason);
                    List<HRExportHeadObject> headDataList = getUnSubmitHeadDataList();
                    FormShowParameter formShowParameter =
                        ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length), String.valueOf(fitPerson),
                            String.valueOf(noFitPerson),
                            ResManager.loadKDString("人", "StdOnBrdListCommon_9", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("执行撤销", "StdOnBrdListCommon_18", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作撤销", "StdOnBrdListCommon_19", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("撤销确认数据", "StdOnBrdListCommon_20", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList,
                            "kd.hr.heo.formplugin.web.stdonbrd.showPage.UnSubmitOnbrdShowPage",
                            "showUnSubmitNotarizePage", isUnSubmit);
                    formShowParameter
                        .setCaption(ResManager.loadKDString("撤销确认", "StdOnBrdListCommon_21", "hr-heo-formplugin", new Object[0]));
                    this.getView().showForm(formShowParameter);
                }
            } else {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("当前单据为暂存/已废弃/审批通过（已生效）不可撤销", "StdOnBrdListCommon_71", "hr-heo-formplugin",
                        new Object[0]));
            }
        }
    }

    /**
     * @description: 处理单据提交并生效操作
     * @param selectedRows: 选中要操作的单据
     * @param objects: 对应选中单据的预入职信息(包含所有信息的)
     * @return: void
     */
    private void effectOnbrd(ListSelectedRowCollection selectedRows, DynamicObject[] objects) {
        // 只有暂存的单据可以提交并生效
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // An empty selection is rejected before any record is examined.
        if (pkIds.length <= 0) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择需要提交并生效的单据！", "StdOnBrdListCommon_22", "hr-heo-formplugin", new Object[0]));
        } else {
            Integer fitPerson = 0, noFitPerson = 0;
            HashMap<String, IsNotEnum> isEffect = new HashMap<>();
            HashMap<String, Object> isEffectReason = new HashMap<>();
            for (DynamicObject dynamicObject : objects) {
                String auditStatus = dynamicObject.getString("auditstatus");
                // Only audit status A is eligible. This is narrower than submit, which also
                // accepts G. For example, a G record is submittable but cannot be submitted and
                // made effective.
                if (HRStringUtils.equals("A", auditStatus)) {
                    fitPerson++;
                    isEffect.put(dynamicObject.getString("id"), IsNotEnum.IS);
                } else {
                    noFitPerson++;
                    isEffect.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isEffectReason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("只可提交并生效审批状态为暂存的人员单据！", "StdOnBrdListCommon_23", "hr-heo-formplugin",
                            new Object[0]));
                }
            }
            if (fitPerson > 0) {
                // A single selection does not open the page. It asks an OK/Cancel question built
                // from the first record's own details, and effectConfirmCallBack does the work
                // after OK.
                if (pkIds.length <= 1) {
                    showSingleEffect(objects[0]);
                } else {
                    // Several selections get a table of every record with the effect-specific
                    // headers, and EffectOnbrdShowPage handles the page.
                    List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects, isEffect, isEffectReason);
                    List<HRExportHeadObject> headDataList = getEffectHeadDataList();
                    FormShowParameter formShowParameter =
                        ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length), String.valueOf(fitPerson),
                            String.valueOf(noFitPerson),
                            ResManager.loadKDString("人", "StdOnBrdListCommon_9", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("执行提交并生效", "StdOnBrdListCommon_24", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作提交并生效", "StdOnBrdListCommon_25", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("提交并生效确认数据", "StdOnBrdListCommon_26", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList,
                            "kd.hr.heo.formplugin.web.stdonbrd.showPage.EffectOnbrdShowPage",
                            "showEffectNotarizePage", isEffect);
                    formShowParameter.setCaption(
                        ResManager.loadKDString("提交并生效确认", "StdOnBrdListCommon_27", "hr-heo-formplugin", new Object[0]));
                    this.getView().showForm(formShowParameter);
                }
            } else {
                // Shown when no selected record has status A, with the same text used for each
                // rejected record.
                this.getView().showErrorNotification(
                    ResManager.loadKDString("只可提交并生效审批状态为暂存的人员单据！", "StdOnBrdListCommon_23", "hr-heo-formplugin",
                        new Object[0]));
            }
        }
    }

    /**
     * @description: 处理单据废弃操作
     * @param selectedRows: 选中要操作的单据
     * @param objects: 对应选中单据的预入职信息(包含所有信息的)
     * @return: void
     */
    private void discardOnbrd(ListSelectedRowCollection selectedRows, DynamicObject[] objects) {
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // 废弃做校验，只有暂存的单据才可以废弃
        if (pkIds.length <= 0) {
            // An empty selection is rejected with a prompt before any record is read.
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择需要废弃的单据！", "StdOnBrdListCommon_28", "hr-heo-formplugin", new Object[0]));
        } else {
            Integer fitPerson = 0, noFitPerson = 0;
            HashMap<String, IsNotEnum> isDiscard = new HashMap<>();
            HashMap<String, Object> isDiscardReason = new HashMap<>();
            for (DynamicObject dynamicObject : objects) {
                String auditstatus = dynamicObject.getString("auditstatus");
                // The test is negated, so anything other than A is rejected with a hint to
                // unsubmit back to draft first. The rule is the same as for delete, written the
                // other way round.
                if (!HRStringUtils.equals("A", auditstatus)) {
                    noFitPerson++;
                    isDiscard.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isDiscardReason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "StdOnBrdListCommon_72", "hr-heo-formplugin",
                            new Object[0]));
                } else {
                    fitPerson++;
                    isDiscard.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }
            if (fitPerson > 0) {
                // A single eligible selection gets a Yes/No box whose callback id leads to
                // discardConfirmCallBack, which runs discardlist on the selection read again.
                if (pkIds.length <= 1) {
                    getView().showConfirm(
                        ResManager.loadKDString("选中的数据废弃后将不可恢复，是否继续？", "StdOnBrdListCommon_30", "hr-heo-formplugin",
                            new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirm_discard", this));
                } else {
                    // Several selections get the table with discard headers, and
                    // DiscardOnbrdShowPage handles the page.
                    List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects, isDiscard, isDiscardReason);
                    List<HRExportHeadObject> headDataList = getDiscardHeadDataList();
                    FormShowParameter formShowParameter =
                        ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length), String.valueOf(fitPerson),
                            String.valueOf(noFitPerson),
                            ResManager.loadKDString("人", "StdOnBrdListCommon_9", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("执行废弃", "StdOnBrdListCommon_31", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作废弃", "StdOnBrdListCommon_32", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("废弃确认数据", "StdOnBrdListCommon_33", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList,
                            "kd.hr.heo.formplugin.web.stdonbrd.showPage.DiscardOnbrdShowPage",
                            "showDiscardNotarizePage", isDiscard);
                    formShowParameter
                        .setCaption(ResManager.loadKDString("废弃确认", "StdOnBrdListCommon_34", "hr-heo-formplugin", new Object[0]));
                    this.getView().showForm(formShowParameter);
                }
            } else {
                // Shown when every selected record has a status other than A.
                this.getView().showErrorNotification(
                    ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "StdOnBrdListCommon_72", "hr-heo-formplugin",
                        new Object[0]));
            }
        }
    }

    /**
     * @description: 处理单据删除操作
     * @param selectedRows: 选中要操作的单据
     * @param dynamicObjects: 对应选中单据的预入职信息(包含所有信息的)
     * @return: void
     */
    private void deleteOnbrd(ListSelectedRowCollection selectedRows, DynamicObject[] dynamicObjects) {
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // 删除需要做校验，只有暂存中的才可以删除
        if (pkIds.length <= 0) {
            // An empty selection only produces the select-first prompt.
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先选择需要删除的单据！", "StdOnBrdListCommon_35", "hr-heo-formplugin", new Object[0]));
        } else {
            Integer fitPerson = 0, noFitPerson = 0;
            HashMap<String, IsNotEnum> isDelete = new HashMap<>();
            HashMap<String, Object> isDeleteReason = new HashMap<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String auditStatus = dynamicObject.getString("auditstatus");
                // Only status A is deletable. Every other status gets the unsubmit-to-draft-first
                // reason in the table.
                if (HRStringUtils.equals("A", auditStatus)) {
                    fitPerson++;
                    isDelete.put(dynamicObject.getString("id"), IsNotEnum.IS);
                } else {
                    noFitPerson++;
                    isDelete.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isDeleteReason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "StdOnBrdListCommon_36", "hr-heo-formplugin",
                            new Object[0]));
                }
            }

            if (fitPerson > 0) {
                // A single eligible selection gets a Yes/No box styled for deletion. Its text
                // always names one record, which holds because this branch only runs for one key.
                if (pkIds.length <= 1) {
                    getView()
                        .showConfirm(
                            ResManager.loadKDString("选中的1条记录删除后将无法恢复，是否继续？", "StdOnBrdListCommon_37", "hr-heo-formplugin",
                                new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                            new ConfirmCallBackListener("confirm_delete", this));
                } else {
                    // Several selections get the table with delete headers, and
                    // DeleteOnbrdShowPage handles the page.
                    List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isDelete, isDeleteReason);
                    List<HRExportHeadObject> headDataList = getDeleteHeadDataList();
                    FormShowParameter formShowParameter =
                        ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length), String.valueOf(fitPerson),
                            String.valueOf(noFitPerson),
                            ResManager.loadKDString("人", "StdOnBrdListCommon_9", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("执行删除", "StdOnBrdListCommon_38", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作删除", "StdOnBrdListCommon_39", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("删除确认数据", "StdOnBrdListCommon_40", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList,
                            "kd.hr.heo.formplugin.web.stdonbrd.showPage.DeleteOnbrdShowPage",
                            "showDeleteNotarizePage", isDelete);
                    formShowParameter
                        .setCaption(ResManager.loadKDString("删除确认", "StdOnBrdListCommon_41", "hr-heo-formplugin", new Object[0]));
                    this.getView().showForm(formShowParameter);
                }
            } else {
                // Shown when none of the selected records has status A.
                this.getView().showErrorNotification(
                    ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "StdOnBrdListCommon_36", "hr-heo-formplugin",
                        new Object[0]));
            }
        }
    }

    /**
     * @description: 单条单据提交并生效方法(提示生效信息弹框)
     * @param onbrdObject:
     * @return: void
     */
    private void showSingleEffect(DynamicObject onbrdObject) {
        // 提示信息较长时使用带标题的确认框
        String effectWord = getEffectWord(onbrdObject);
        // Text longer than 40 characters uses the overload with a title first and the text second.
        // Shorter text uses the plain box. Both use OKCancel and the same callback id, so either
        // answer reaches effectConfirmCallBack.
        if (effectWord.length() > 40) {
            this.getView().showConfirm(
                ResManager.loadKDString("提交并生效单据提醒", "StdOnBrdListCommon_42", "hr-heo-formplugin", new Object[0]),
                effectWord, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("confirm_effect", this));
        } else {
            this.getView().showConfirm(effectWord, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("confirm_effect", this));
        }
    }

    /**
     * @description: 获取提交并生效单条单据提示生效信息
     * @param onbrdObject:
     * @return: java.lang.String
     */
    private String getEffectWord(DynamicObject onbrdObject) {
        StringBuilder effectWord = new StringBuilder();
        // Reads the effect date and the referenced org, position, job and labor relation type
        // records from the pre-enrollment record.
        Date effectDate = onbrdObject.getDate("effectdate");
        DynamicObject adminObject = onbrdObject.getDynamicObject("aadminorg");
        DynamicObject positionObject = onbrdObject.getDynamicObject("aposition");
        DynamicObject jobObject = onbrdObject.getDynamicObject("ajob");
        DynamicObject laborrelTypeObject = onbrdObject.getDynamicObject("alaborreltype");
        String positionWord = "";
        // The position name is used when a position is set. Otherwise the job name fills the same
        // place in the sentence.
        if (positionObject != null) {
            positionWord = positionObject.getString("name");
        } else {
            positionWord = jobObject.getString("name");
        }
        // Joins the name, the employee number in parentheses, the effect date as yyyy-MM-dd, the
        // org name, a hyphen, the position or job name, and the labor relation type name, with
        // localized connective text between them and a request to confirm at the end.
        effectWord = effectWord.append(onbrdObject.getString("name"))
            .append(ResManager.loadKDString("(工号", "StdOnBrdListCommon_43", "hr-heo-formplugin", new Object[0]))
            .append(onbrdObject.getString("empnumber"))
            .append(ResManager.loadKDString(")将在", "StdOnBrdListCommon_44", "hr-heo-formplugin", new Object[0]))
            .append(HRDateTimeUtils.format(effectDate, "yyyy-MM-dd"))
            .append(ResManager.loadKDString("正式入职到", "StdOnBrdListCommon_45", "hr-heo-formplugin", new Object[0]))
            .append(adminObject.getString("name")).append('-').append(positionWord)
            .append(ResManager.loadKDString("，用工关系类型为", "StdOnBrdListCommon_46", "hr-heo-formplugin", new Object[0]))
            .append(laborrelTypeObject.getString("name"))
            .append(ResManager.loadKDString("，请再次确认！", "StdOnBrdListCommon_47", "hr-heo-formplugin", new Object[0]));
        return effectWord.toString();
    }

    /**
     * @description:操作导出数据整合方法
     * @param dynamicObjects:
     * @param isFlag:
     * @param reason:
     * @return: java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    private List<Map<String, Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects,
        HashMap<String, IsNotEnum> isFlag, HashMap<String, Object> reason) {
        // One map per record, in the same order as the records, with capacity sized to the array
        // length.
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        Map<String, Object> map;
        for (DynamicObject dynamicObject : dynamicObjects) {
            map = new HashMap<>();
            map.put("name", dynamicObject.getString("name"));
            map.put("mobile", dynamicObject.getString("mobile"));
            map.put("email", dynamicObject.getString("email"));
            // The dotted keys read the name of the referenced org, position and job. These keys
            // equal the head keys in getBaseHeadDataList, which is how the cells line up under
            // their columns.
            map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));
            map.put("aposition.name", dynamicObject.getString("aposition.name"));
            map.put("ajob.name", dynamicObject.getString("ajob.name"));
            // Dates are written as yyyy-MM-dd strings, so the confirmation page shows text rather
            // than date objects.
            map.put("effectdate",
                HRDateTimeUtils.format(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
            // The verdict map must hold every record's id, which the handlers ensure by storing a
            // verdict for each record they loop over. The display value of the verdict fills the
            // isflag column.
            map.put("isflag", isFlag.get(dynamicObject.getString("id")).getValue());
            // Enroll status codes 1, 2, -1, -2 and 0 map to localized labels. Any other code falls
            // to the default and leaves the enrollstatus key absent from this row's map.
            switch (dynamicObject.getString("enrollstatus")) {
                case "1":
                    map.put("enrollstatus",
                        ResManager.loadKDString("待入职", "StdOnBrdListCommon_48", "hr-heo-formplugin", new Object[0]));
                    break;
                case "2":
                    map.put("enrollstatus",
                        ResManager.loadKDString("已入职", "StdOnBrdListCommon_49", "hr-heo-formplugin", new Object[0]));
                    break;
                case "-1":
                    map.put("enrollstatus",
                        ResManager.loadKDString("终止入职", "StdOnBrdListCommon_50", "hr-heo-formplugin", new Object[0]));
                    break;
                case "-2":
                    map.put("enrollstatus",
                        ResManager.loadKDString("待生效", "StdOnBrdListCommon_51", "hr-heo-formplugin", new Object[0]));
                    break;
                case "0":
                    map.put("enrollstatus",
                        ResManager.loadKDString("入职中", "StdOnBrdListCommon_52", "hr-heo-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
            // The reason is copied only when the verdict's code is 0. Otherwise an empty string is
            // stored, so every row carries a reason key either way.
            if (isFlag.get(dynamicObject.getString("id")).getCode() == 0) {
                map.put("reason", reason.get(dynamicObject.getString("id")));
            } else {
                map.put("reason", "");
            }
            exportdatalist.add(map);
        }
        return exportdatalist;
    }

    /**
     * @description: 基本表头信息，名字、入职信息等
     * @return: java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     */
    private List<HRExportHeadObject> getBaseHeadDataList() {
        // Returns a new list on each call, so each operation-specific builder can append its own
        // two columns without changing the lists of the others.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();

        // Each head key must equal a map key written in getTemplateExportDataList. A key that
        // differs leaves its column empty.
        headdatalist.add(new HRExportHeadObject("name",
            ResManager.loadKDString("姓名", "StdOnBrdListCommon_53", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("mobile",
            ResManager.loadKDString("手机号", "StdOnBrdListCommon_54", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("email",
            ResManager.loadKDString("邮箱", "StdOnBrdListCommon_55", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aadminorg.name",
            ResManager.loadKDString("入职部门", "StdOnBrdListCommon_56", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aposition.name",
            ResManager.loadKDString("入职岗位", "StdOnBrdListCommon_57", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("ajob.name",
            ResManager.loadKDString("入职职位", "StdOnBrdListCommon_58", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("effectdate",
            ResManager.loadKDString("入职日期", "StdOnBrdListCommon_59", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("enrollstatus",
            ResManager.loadKDString("入职状态", "StdOnBrdListCommon_60", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * @description: 返回删除表头数据集合
     * @return: java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     */
    private List<HRExportHeadObject> getDeleteHeadDataList() {
        // Appends the verdict and reason columns, whose keys isflag and reason match the export
        // rows. Only the captions differ between the five operation builders.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag",
            ResManager.loadKDString("是否可删除", "StdOnBrdListCommon_61", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason",
            ResManager.loadKDString("不可删除原因", "StdOnBrdListCommon_62", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * @description: 返回废弃表头数据集合
     * @return: java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     */
    private List<HRExportHeadObject> getDiscardHeadDataList() {
        // Same layout as the delete headers, with captions asking whether a record can be
        // discarded and why not.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag",
            ResManager.loadKDString("是否可废弃", "StdOnBrdListCommon_63", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason",
            ResManager.loadKDString("不可废弃原因", "StdOnBrdListCommon_64", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * @description: 返回提交表头数据集合
     * @return: java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     */
    private List<HRExportHeadObject> getSubmitHeadDataList() {
        // Same layout with submit captions. The submit confirmation page receives these headers
        // together with the table built from isSubmit.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag",
            ResManager.loadKDString("是否可提交", "StdOnBrdListCommon_65", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason",
            ResManager.loadKDString("不可提交原因", "StdOnBrdListCommon_66", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * @description: 返回提交并生效表头数据集合
     * @return: java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     */
    private List<HRExportHeadObject> getEffectHeadDataList() {
        // Same layout with submit-and-effect captions, used only when more than one key is
        // selected.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag",
            ResManager.loadKDString("是否可提交并生效", "StdOnBrdListCommon_67", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason",
            ResManager.loadKDString("不可提交并生效原因", "StdOnBrdListCommon_68", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * @description: 返回撤销表头数据集合
     * @return: java.util.List<kd.hr.hbp.business.servicehelper.HRExportHeadObject>
     */
    private List<HRExportHeadObject> getUnSubmitHeadDataList() {
        // Same layout with unsubmit captions, paired with the isUnSubmit verdicts and reasons.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag",
            ResManager.loadKDString("是否可撤销", "StdOnBrdListCommon_69", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason",
            ResManager.loadKDString("不可撤销原因", "StdOnBrdListCommon_70", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * @description: 将主键数组转换为Long数组
     * @param objects:
     * @return: java.lang.Long[]
     */
    private Long[] objectToLong(Object[] objects) {
        // The result has the same length and order as the input, so the keys keep their positions.
        Long[] ids = new Long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Each key is cast, not converted. A key of another type, such as String or Integer,
            // throws ClassCastException, and a null element stays null.
            ids[i] = (Long)objects[i];
        }
        return ids;
    }
}
