/*
 * Drives the list page of labour dispatch bills. It narrows the list to dispatch-sourced bills,
 * opens a bill from its name link, and reacts after the list's button operations. Each button path
 * (terminate entry, confirm entry, change entry date, delete, submit and take effect) reloads the
 * selected bills through PreEnrollServiceHelper and gives every bill an IS/NOT flag and, when
 * rejected, a reason. It then shows an error, opens a single-row form, or builds a confirmation
 * page through ConfirmPageUtil fed by getTemplateExportDataList and a matching head-column list.
 * Single-row delete and take-effect go through a confirm box whose callback id routes back via
 * confirmCallBack, and those callbacks re-read the list's current selection.
 */
package kd.hr.heo.formplugin.web.labdispch;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.common.checkenum.IsNotEnum;
import kd.hr.heo.common.util.ConfirmPageUtil;
import kd.hr.heo.formplugin.web.stdonbrd.showPage.DeleteOnbrdShowPage;

/**
 * 劳务派遣申请单列表插件
 */
public class LabDispchBillListPlugin extends AbstractListPlugin {
    /**
     * Receives the IOException that HRJSONUtils.toString can throw while the terminate,
     * confirm-entry and change-date handlers serialise ids or counts; the exception is only
     * logged, and no dialog opens in that case.
     */
    private static final Log logger = LogFactory.getLog(LabDispchBillListPlugin.class);
    /**
     * Button keys that afterDoOperation joins with OPERATE_FLAG to match the delete and
     * submit-and-take-effect operations, so renaming a button key also changes the operation key
     * that must arrive.
     */
    private static final String BTN_DELETE = "deletebtn";
    private static final String BTN_EFFECT = "effectbtn";
    /**
     * Callback id shared by the single-row delete confirm in deleteOnbrd and the routing in
     * confirmCallBack; both sides must use this same constant or the deletion never runs.
     */
    private static final String KEY_CONFIRM_DELETE = "confirm_delete";
    /**
     * Prefix of every operation key this list reacts to; for example, the new button's operation
     * must arrive as donothing_btn_new and the delete button's as donothing_deletebtn to be
     * matched in afterDoOperation.
     */
    private static final String OPERATE_FLAG = "donothing_";
    /**
     * Adds three conditions to the list query, alongside whatever filters the platform already put
     * in the event: bill source must equal 4, and the joined education and credential entities are
     * each narrowed to rows whose flag field equals 1.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("billresource", "=", "4"));//选择派遣
        //最高学历
        QFilter qFilter = new QFilter("heo_educationexp.ishighestdegree", "=", "1");
        // setJoinEntityPath ties this condition to the joined heo_educationexp entity rather than
        // to the bill header, so the field path is resolved against that entity.
        qFilter.setJoinEntityPath("heo_educationexp");
        e.getQFilters().add(qFilter);
        //主证件信息
        qFilter = new QFilter("heo_percre.ismajor", "=", "1");
        qFilter.setJoinEntityPath("heo_percre");
        e.getQFilters().add(qFilter);

    }

    /**
     * Dispatches on the operation key once an operation finishes. A result that exists and is not
     * successful stops here, while a null result is treated like success. The selection is
     * captured before the switch and handed to the handler. The list refreshes after every handled
     * or unhandled key, except on the empty-selection returns below, which leave the method before
     * the refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The cast assumes this plugin is attached to a list form; the selection read here is what
        // every handler in the switch works on, not a fresh one.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Switching on a String means a null operate key would throw NullPointerException before
        // any case is tried.
        switch (operateKey) {
            case OPERATE_FLAG + "btn_new":
                newLabDispch();
                break;
            case OPERATE_FLAG + BTN_EFFECT:
                effectOnbrd(selectedRows);
                break;
            case OPERATE_FLAG + "btn_breakup": //终止入场
                // Terminate, confirm-entry and change-date check for an empty selection here;
                // delete and take-effect make the same check inside their own handlers, through
                // the primary key array length.
                if (selectedRows.size() <= 0) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("请先选择需要终止入场的人员单据!",
                                    "LabDispchBillListPlugin_0", "hr-heo-formplugin"));
                    return;
                }
                breakUpLabDispch(selectedRows);
                break;
            case OPERATE_FLAG + "btn_entry": //确认入场
                if (selectedRows.size() <= 0) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("请先选择需要确认入场的人员单据!",
                                    "LabDispchBillListPlugin_1", "hr-heo-formplugin"));
                    return;
                }
                entryLabDispch(selectedRows);
                break;
            case OPERATE_FLAG + "btn_chgentdate": //变更入场日期
                if (selectedRows.size() <= 0) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("请先选择需要变更入场日期的人员单据！",
                                    "LabDispchBillListPlugin_2", "hr-heo-formplugin"));
                    return;
                }
                chgEntryDate(selectedRows);
                break;
            case OPERATE_FLAG + BTN_DELETE:
                deleteOnbrd(selectedRows);
                break;
            default:;
        }
        // Reached after the default case too, so the list reloads even after handlers that only
        // opened a dialog or showed an error.
        listview.refresh();
    }

    /**
     *
     * 列表超链接
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling first suppresses the platform's default link handling for every field; only
        // the name field then opens the bill, and links on other fields do nothing.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // The focused row's key is cast and unboxed to long, so the list's primary key must be
        // held as a Long for this cast to succeed.
        long pkId =
                (long) ((BillList) (args.getHyperLinkClickEvent().getSource())).getFocusRowPkId();
        switch (fieldName) {
            case "name":
                this.openBill(pkId);
                break;
            default:;
        }
    }

    /**
     * Routes closed message boxes by callback id: confirm_effect comes from showSingleEffect and
     * KEY_CONFIRM_DELETE from deleteOnbrd; any other id falls to the default case and is ignored.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirm_effect":
                effectConfirmCallBack(messageBoxClosedEvent);
                break;
            case KEY_CONFIRM_DELETE:
                deleteConfirmCallBack(messageBoxClosedEvent);
                break;
            default:;
        }
    }

    /**
     * 打开派遣申请单单据界面
     *
     * @param pkId
     */
    private void openBill(final long pkId) {
        // Opens the bill read-only in a new main tab with a caption built from the bill's name.
        // The same id is passed both as the pk and as the person custom parameter, the parameter
        // newLabDispch fills with a freshly generated id instead.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("heo_labdispchbill");
        showParameter.setCustomParam("person", pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(pkId);
        HRBaseServiceHelper helper =
                new HRBaseServiceHelper("heo_labdispchbill");
        // Loads only the name field of the bill, which is all the caption needs.
        DynamicObject dy = helper.queryOriginalOne("name", pkId);
        showParameter.setCaption(ResManager.loadKDString("派遣申请单 - ", "LabDispchBillListPlugin_3",
                "hr-heo-formplugin") + dy.getString("name"));
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 终止入场
     *
     * @param selectedRows
     */
    private void breakUpLabDispch(ListSelectedRowCollection selectedRows) {
        // flag records whether any selected bill failed a check; message keeps the last reason
        // written, and that last reason is what the single-row error and the all-rejected error
        // show.
        Boolean flag = false;
        // Reloads the selected bills so the checks use the stored status values rather than what
        // the list cells show.
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        String message = "";
        int nofitperson = 0;
        // The filtering happens on a clone so that selectedRows keeps the full count used for the
        // totals on the confirmation page.
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
        // Per-id flag and reason maps; every loaded bill gets a flag entry in each branch below,
        // which getTemplateExportDataList depends on when it reads the flag for each bill.
        HashMap<String, IsNotEnum> isbreakup = new HashMap<>();
        HashMap<String, Object> isbreakupreason = new HashMap<>();
        // A single loaded bill gets three specific checks with specific messages; several bills
        // are judged by one rule in the else branch instead.
        if (objects.length == 1) {
            String enrollstatus = objects[0].getString("enrollstatus");
            String auditStatus = objects[0].getString("auditstatus");
            // Per the labels in getTemplateExportDataList, audit status A is draft and entry
            // status 1 is awaiting entry; a draft that is still awaiting entry must be approved
            // before termination.
            if (("A".equals(auditStatus)
                    && "1".equals(enrollstatus))) {
                message = ResManager.loadKDString("该人员单据审批状态为暂存，请先进行单据审批！", "LabDispchBillListPlugin_4",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isbreakup.put(objects[0].getString("id"), IsNotEnum.NOT);
                isbreakupreason.put(objects[0].getString("id"), message);
            } else if ("2".equals(enrollstatus)) {
                message = ResManager.loadKDString("该人员单据已确认入场，不可终止入场！", "LabDispchBillListPlugin_5",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isbreakup.put(objects[0].getString("id"), IsNotEnum.NOT);
                isbreakupreason.put(objects[0].getString("id"), message);
            } else if ("-1".equals(enrollstatus)) {
                message = ResManager.loadKDString("该人员单据已终止入场，不可重复终止入场！", "LabDispchBillListPlugin_6",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isbreakup.put(objects[0].getString("id"), IsNotEnum.NOT);
                isbreakupreason.put(objects[0].getString("id"), message);
            } else {
                isbreakup.put(objects[0].getString("id"), IsNotEnum.IS);
            }
        } else {
            for (DynamicObject dynamicObject : objects) {
                String enrollstatus = dynamicObject.getString("enrollstatus");
                // With several bills only pending-effect status -2 qualifies; every other status,
                // awaiting entry included, is rejected with one shared message.
                if (!"-2".equals(enrollstatus)) {
                    message = ResManager.loadKDString("只可操作入场状态为待生效的人员单据！", "LabDispchBillListPlugin_7",
                            "hr-heo-formplugin");
                    flag = true;
                    nofitperson++;
                    // 剔除不符合条件的人员
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == dynamicObject.getLong("id"));
                    isbreakup.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isbreakupreason.put(dynamicObject.getString("id"), message);
                } else {
                    isbreakup.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }
        }
        IFormView view = this.getView();
        try {
            // The branch depends on the selection size, while the checks above depended on how
            // many bills were loaded.
            if (selectedRows.size() == 1) {
                if (flag) {
                    view.showErrorNotification(message);
                    return;
                } else {
                    // A single fitting row opens the termination form as a modal, passing the
                    // selected ids as JSON; the close callback id equals the form id.
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    formShowParameter.setFormId("heo_labdipchbreakentry");
                    formShowParameter.setCustomParam("selectedRowIds",
                            HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    formShowParameter.setCaption(ResManager.loadKDString("终止入场",
                            "LabDispchBillListPlugin_8", "hr-heo-formplugin"));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_labdipchbreakentry"));
                    view.showForm(formShowParameter);
                    return;
                }
            } else {
                // At least one fitting bill opens the confirmation page. Example: 3 selected with
                // 1 already entered gives totals 3, fit 2 and unfit 1, passed as JSON strings.
                if (nofitperson != selectedRows.size()) {
                    String allperson = HRJSONUtils.toString(selectedRows.size());
                    String fitperson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
                    String nofitperon = HRJSONUtils.toString(nofitperson);
                    // The export rows list every loaded bill, fitting or not, with its flag and
                    // reason, so the page can show why rejected bills were left out.
                    List<Map<String, Object>> exportdatalist = getTemplateExportDataList(objects, isbreakup, isbreakupreason);
                    List<HRExportHeadObject> headdatalist = getBreakUpHeadDataList();
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allperson, fitperson, nofitperon,
                            ResManager.loadKDString("人", "LabDispchBillListPlugin_9", "hr-heo-formplugin"),
                            ResManager.loadKDString("终止入职", "LabDispchBillListPlugin_10", "hr-heo-formplugin"),
                            ResManager.loadKDString("操作终止", "LabDispchBillListPlugin_11", "hr-heo-formplugin"),
                            ResManager.loadKDString("终止入场确认数据", "LabDispchBillListPlugin_12", "hr-heo-formplugin"),
                            exportdatalist, headdatalist, "heo_labdipchbreakentry",
                            ResManager.loadKDString("终止入场", "LabDispchBillListPlugin_8", "hr-heo-formplugin"),
                            "heo_labdipchbreakentry");
                    formShowParameter.setCaption(ResManager.loadKDString("终止入场确认",
                            "LabDispchBillListPlugin_13", "hr-heo-formplugin"));
                    // Only the fitting ids go forward, so the opened termination form never
                    // receives the rejected bills.
                    formShowParameter.setCustomParam(
                            "selectedRowIds",
                            HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_labdipchbreakentry"));
                    view.showForm(formShowParameter);
                    return;
                } else {
                    view.showErrorNotification(message);
                    return;
                }
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * 确认入场
     *
     * @param selectedRows
     */
    private void entryLabDispch(ListSelectedRowCollection selectedRows) {
        // Follows the same pattern as breakUpLabDispch with confirm-entry messages, plus a rule
        // that the bill's entry date must not be later than today.
        Boolean flag = false;
        // 校验入场日期
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        String message = "";
        int nofitperson = 0;
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
        // beforePerson collects, in the multi-bill branch only, ids of pending-effect bills whose
        // entry date is today or earlier; it and laterPerson are passed to the confirmation page
        // as custom parameters.
        ListSelectedRowCollection beforePerson = new ListSelectedRowCollection();
        ListSelectedRowCollection laterPerson = new ListSelectedRowCollection();
        HashMap<String, IsNotEnum> isEntry = new HashMap<>();
        HashMap<String, Object> isEntryReason = new HashMap<>();
        // A single bill is rejected when it is a draft awaiting entry, already entered or
        // terminated; otherwise its entry date decides.
        if (objects.length == 1) {
            String enrollstatus = objects[0].getString("enrollstatus");
            String auditStatus = objects[0].getString("auditstatus");
            if (("A".equals(auditStatus)
                    && "1".equals(enrollstatus))) {
                message = ResManager.loadKDString("该人员单据审批状态为暂存，请先进行单据审批！", "LabDispchBillListPlugin_4",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("2".equals(enrollstatus)) {
                message = ResManager.loadKDString("该人员单据已确认入场，不可重复确认入场！", "LabDispchBillListPlugin_14",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("-1".equals(enrollstatus)) {
                message = ResManager.loadKDString("该人员单据已终止入场，不可确认入场！", "LabDispchBillListPlugin_15",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else {
                // The stored date is converted to a local date in the server's default zone, the
                // same zone LocalDate.now() uses, so the comparison is by calendar day rather than
                // by time of day.
                Date effectDate = objects[0].getDate("effectdate");
                Instant instant = effectDate.toInstant();
                ZoneId zone = ZoneId.systemDefault();
                LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
                LocalDate effectLocalDate = localDateTime.toLocalDate();
                // isAfter is strict: an entry date equal to today passes, while an entry date of
                // tomorrow is rejected with the date message.
                if (effectLocalDate.isAfter(LocalDate.now())) {
                    message = ResManager.loadKDString("只能入职入场日期早于或等于今天的人员！",
                            "LabDispchBillListPlugin_82",
                            "hr-heo-formplugin");
                    flag = true;
                    nofitperson++;
                    // 剔除不符合条件的人员
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                    isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                    isEntryReason.put(objects[0].getString("id"), message);
                } else {
                    isEntry.put(objects[0].getString("id"), IsNotEnum.IS);
                }
            }
        } else {
            for (DynamicObject dynamicObject : objects) {
                String enrollstatus = dynamicObject.getString("enrollstatus");
                // Only pending-effect bills go on to the date check; any other status is rejected
                // first with the shared status message.
                if (!"-2".equals(enrollstatus)) {
                    message = ResManager.loadKDString("只可操作入场状态为待生效的人员单据！", "LabDispchBillListPlugin_7",
                            "hr-heo-formplugin");
                    flag = true;
                    nofitperson++;
                    // 剔除不符合条件的人员
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == dynamicObject.getLong("id"));
                    isEntry.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isEntryReason.put(dynamicObject.getString("id"), message);
                } else {
                    // Same day-level conversion as the single-bill branch, applied to each
                    // pending-effect bill in turn.
                    Date effectDate = dynamicObject.getDate("effectdate");
                    Instant instant = effectDate.toInstant();
                    ZoneId zone = ZoneId.systemDefault();
                    LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
                    LocalDate effectLocalDate = localDateTime.toLocalDate();
                    if (effectLocalDate.isAfter(LocalDate.now())) {
                        message = ResManager.loadKDString("只能入职入场日期早于或等于今天的人员！",
                                "LabDispchBillListPlugin_82",
                                "hr-heo-formplugin");
                        flag = true;
                        nofitperson++;
                        // 剔除不符合条件的人员
                        fitSelects
                                .removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == dynamicObject.getLong("id"));
                        isEntry.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                        isEntryReason.put(dynamicObject.getString("id"), message);
                    } else {
                        isEntry.put(dynamicObject.getString("id"), IsNotEnum.IS);
                        // Bills that pass both checks are also recorded for the beforeperson
                        // parameter, keyed by the bill's id value.
                        beforePerson.add(new ListSelectedRow(dynamicObject.get("id")));
                    }
                }
            }
        }
        IFormView view = this.getView();
        try {
            // A single fitting bill opens the confirm-entry form directly as a modal, with the
            // selected ids as JSON and the form id as close callback id.
            if (selectedRows.size() == 1) {
                if (flag) {
                    view.showErrorNotification(message);
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    formShowParameter.setFormId("heo_labdispchentry");
                    formShowParameter.setCaption(ResManager.loadKDString("确认入场",
                            "LabDispchBillListPlugin_16", "hr-heo-formplugin"));
                    formShowParameter.setCustomParam("selectedRowIds",
                            HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_labdispchentry"));
                    view.showForm(formShowParameter);
                    return;
                }
            } else {
                // The confirmation page here gets three id lists: the fitting selection, the
                // beforePerson ids and the laterPerson ids, each serialised as a JSON array.
                if (nofitperson != selectedRows.size()) {
                    String allperson = HRJSONUtils.toString(selectedRows.size());
                    String fitperson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
                    String nofitperon = HRJSONUtils.toString(nofitperson);
                    List<Map<String, Object>> exportdatalist = getTemplateExportDataList(objects, isEntry, isEntryReason);
                    List<HRExportHeadObject> headdatalist = getEntryHeadDataList();
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allperson, fitperson, nofitperon,
                            ResManager.loadKDString("人", "LabDispchBillListPlugin_9", "hr-heo-formplugin"),
                            ResManager.loadKDString("操作确认入场", "LabDispchBillListPlugin_17", "hr-heo-formplugin"),
                            ResManager.loadKDString("操作确认入场", "LabDispchBillListPlugin_17", "hr-heo-formplugin"),
                            ResManager.loadKDString("确认入场确认数据", "LabDispchBillListPlugin_18", "hr-heo-formplugin"),
                            exportdatalist,
                            headdatalist, "heo_labentryconfirm",
                            ResManager.loadKDString("确认入场", "LabDispchBillListPlugin_16", "hr-heo-formplugin"),
                            "heo_labentryconfirm");
                    formShowParameter.setCaption(ResManager.loadKDString("入场确认",
                            "LabDispchBillListPlugin_19", "hr-heo-formplugin"));
                    formShowParameter.setCustomParam(
                            "selectedRowIds",
                            HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                    formShowParameter.setCustomParam(
                            "beforeperson",
                            HRJSONUtils.toString(beforePerson.getPrimaryKeyValues()));
                    formShowParameter.setCustomParam(
                            "laterperson",
                            HRJSONUtils.toString(laterPerson.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_labentryconfirm"));
                    view.showForm(formShowParameter);
                    return;
                } else {
                    view.showErrorNotification(message);
                    return;
                }
            }
        } catch (IOException e) {
            // Same handling as the other handlers: a serialisation failure is logged and no form
            // opens.
            logger.error(e);
        }
    }

    /**
     * 变更入场日期
     *
     * @param selectedRows
     */
    private void chgEntryDate(ListSelectedRowCollection selectedRows) {
        // Follows the same pattern as breakUpLabDispch with change-date messages; unlike confirm
        // entry, no entry-date rule applies here.
        Boolean flag = false;
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        String message = "";
        int nofitperson = 0;
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
        HashMap<String, IsNotEnum> isEntry = new HashMap<>();
        HashMap<String, Object> isEntryReason = new HashMap<>();
        // A single bill is rejected when it is a draft awaiting entry, already entered or
        // terminated; any other status qualifies.
        if (objects.length == 1) {
            String enrollstatus = objects[0].getString("enrollstatus");
            String auditStatus = objects[0].getString("auditstatus");
            if (("A".equals(auditStatus)
                    && "1".equals(enrollstatus))) {
                message = ResManager.loadKDString("该单据审批状态为暂存，请先进行单据审批！",
                        "LabDispchBillListPlugin_20",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("2".equals(enrollstatus)) {
                message = ResManager.loadKDString("该人员单据已确认入场，不可变更入场日期！",
                        "LabDispchBillListPlugin_21",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("-1".equals(enrollstatus)) {
                message = ResManager.loadKDString("该人员单据已终止入场，不可变更入场日期！",
                        "LabDispchBillListPlugin_22",
                        "hr-heo-formplugin");
                flag = true;
                nofitperson++;
                // 剔除不符合条件的人员
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else {
                isEntry.put(objects[0].getString("id"), IsNotEnum.IS);
            }
        } else {
            for (DynamicObject dynamicObject : objects) {
                String enrollstatus = dynamicObject.getString("enrollstatus");
                // With several bills only pending-effect status -2 qualifies, the same rule as in
                // the other two status-check handlers.
                if (!"-2".equals(enrollstatus)) {
                    message = ResManager.loadKDString("只可操作入职状态为待生效的人员单据！",
                            "LabDispchBillListPlugin_23",
                            "hr-heo-formplugin");
                    flag = true;
                    nofitperson++;
                    // 剔除不符合条件的人员
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == dynamicObject.getLong("id"));
                    isEntry.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isEntryReason.put(dynamicObject.getString("id"), message);
                } else {
                    isEntry.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }
        }
        // The view is fetched inside the try here; the outer catch covers the count and id
        // serialisation of the multi-bill branch.
        try {
            IFormView view = this.getView();
            if (selectedRows.size() == 1) {
                if (flag) {
                    view.showErrorNotification(message);
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    formShowParameter.setCaption(ResManager.loadKDString("变更入场日期",
                            "LabDispchBillListPlugin_24", "hr-heo-formplugin"));
                    formShowParameter.setFormId("heo_labdispchgdate");
                    // This inner try catches a failure to serialise the ids, logs it and still
                    // opens the form, only without the selectedRowIds parameter.
                    try {
                        formShowParameter.setCustomParam("selectedRowIds",
                                HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    } catch (IOException e) {
                        logger.error(e);
                    }
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_labdispchgdate"));
                    view.showForm(formShowParameter);
                    return;
                }
            } else {
                // Example: 4 selected bills, all pending effect, give totals 4, fit 4, unfit 0,
                // and the confirmation page still opens before the change.
                if (nofitperson != selectedRows.size()) {
                    String allperson = HRJSONUtils.toString(selectedRows.size());
                    String fitperson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
                    String nofitperon = HRJSONUtils.toString(nofitperson);
                    List<Map<String, Object>> exportdatalist = getTemplateExportDataList(objects, isEntry, isEntryReason);
                    List<HRExportHeadObject> headdatalist = getChgEntryHeadDataList();
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allperson, fitperson, nofitperon,
                            ResManager.loadKDString("人", "LabDispchBillListPlugin_9", "hr-heo-formplugin"),
                            ResManager.loadKDString("操作变更入场日期",
                                    "LabDispchBillListPlugin_25", "hr-heo-formplugin"),
                            ResManager.loadKDString("操作变更入场日期",
                                    "LabDispchBillListPlugin_25", "hr-heo-formplugin"),
                            ResManager.loadKDString("变更入场日期确认数据",
                                    "LabDispchBillListPlugin_26", "hr-heo-formplugin"),
                            exportdatalist,
                            headdatalist, "heo_labdispchgdatelist",
                            ResManager.loadKDString("变更入场日期", "LabDispchBillListPlugin_24",
                                    "hr-heo-formplugin"), "heo_labdispchgdatelist");
                    formShowParameter.setCaption(ResManager.loadKDString("变更入场日期确认",
                            "LabDispchBillListPlugin_27", "hr-heo-formplugin"));
                    formShowParameter.setCustomParam(
                            "selectedRowIds",
                            HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_labdispchgdatelist"));
                    view.showForm(formShowParameter);
                    return;
                } else {
                    view.showErrorNotification(message);
                    return;
                }
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * 删除入场申请按钮
     *
     * @param selectedRows 选择行
     */
    private void deleteOnbrd(ListSelectedRowCollection selectedRows) {
        // Unlike the three status-check handlers, delete judges every bill by one rule whatever
        // the selection size, and counts fitting bills directly.
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        if (pkIds.length <= 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择需要删除的人员单据！", "LabDispchBillListPlugin_28",
                            "hr-heo-formplugin"));
            return;
        }
        // 需要删除人数
        Integer fitPerson = 0;
        Integer noFitPerson = 0;
        HashMap<String, IsNotEnum> isdelete = new HashMap<>();
        HashMap<String, Object> isdeletereason = new HashMap<>();
        // 将人员单据信息查询出来
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        for (DynamicObject dynamicObject : objects) {
            // Only entry status 1 (awaiting entry) qualifies; every other status gets the NOT flag
            // and the same fixed reason.
            if (HRStringUtils.equals("1", dynamicObject.getString("enrollstatus"))) {
                fitPerson++;
                isdelete.put(dynamicObject.getString("id"), IsNotEnum.IS);
            } else {
                noFitPerson++;
                isdelete.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                isdeletereason.put(dynamicObject.getString("id"), ResManager.loadKDString("只可删除入场状态为待入场的人员单据！",
                        "LabDispchBillListPlugin_29",
                        "hr-heo-formplugin"));
            }
        }
        // 判断是否有符合需求的需要删除的人员
        if (fitPerson > 0) {
            // One selected row with a fitting bill gets a Yes/No delete confirm whose callback
            // reaches deleteConfirmCallBack; nothing is deleted until Yes is chosen.
            if (pkIds.length <= 1) {
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("选中的1条记录删除后将无法恢复，是否继续？",
                                        "LabDispchBillListPlugin_30",
                                        "hr-heo-formplugin"),
                                MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                                new ConfirmCallBackListener(KEY_CONFIRM_DELETE, this));
            } else {
                // Several rows open a confirmation page handed the DeleteOnbrdShowPage class name,
                // the method name showDeleteNotarizePage and the isdelete map; no close callback
                // is set here, so the follow-up is left to that named class and method.
                List<Map<String, Object>> exportdatalist = getTemplateExportDataList(objects, isdelete, isdeletereason);
                List<HRExportHeadObject> headdatalist = getDeleteHeadDataList();
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length),
                        String.valueOf(fitPerson), String.valueOf(noFitPerson),
                        ResManager.loadKDString("人", "LabDispchBillListPlugin_9", "hr-heo-formplugin"),
                        ResManager.loadKDString("执行删除", "LabDispchBillListPlugin_31", "hr-heo-formplugin"),
                        ResManager.loadKDString("操作删除", "LabDispchBillListPlugin_32", "hr-heo-formplugin"),
                        ResManager.loadKDString("删除确认数据", "LabDispchBillListPlugin_33", "hr-heo-formplugin"),
                        exportdatalist,
                        headdatalist, "kd.hr.heo.formplugin.web.stdonbrd.showPage.DeleteOnbrdShowPage",
                        "showDeleteNotarizePage", isdelete);
                formShowParameter.setCaption(ResManager.loadKDString("删除确认", "LabDispchBillListPlugin_34", "hr-heo-formplugin"));
                this.getView().showForm(formShowParameter);
            }
        } else {
            // No fitting bill at all: a single error is shown and nothing opens.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("只可删除入场状态为待入场的单据！",
                            "LabDispchBillListPlugin_35", "hr-heo-formplugin"));
        }
    }

    /**
     * 入场申请生效按钮
     *
     * @param selectedRows 选择行
     */
    private void effectOnbrd(ListSelectedRowCollection selectedRows) {
        // Qualifies bills by audit status alone: only draft A passes, whatever the entry status.
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        if (pkIds.length <= 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择需要提交并生效的人员单据！",
                            "LabDispchBillListPlugin_36", "hr-heo-formplugin"));
            return;
        }
        // 将人员单据信息查询出来
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        // 能够生效的人数
        Integer fitPerson = 0;
        // 需要剔除的人数
        Integer noFitPerson = 0;
        HashMap<String, IsNotEnum> iseffect = new HashMap<>();
        HashMap<String, Object> iseffectreason = new HashMap<>();
        // Each bill gets a flag entry, and a reason only when rejected, so the export rows can
        // show both columns.
        for (DynamicObject dynamicObject : objects) {
            if (HRStringUtils.equals("A", dynamicObject.getString("auditstatus"))) {
                fitPerson++;
                iseffect.put(dynamicObject.getString("id"), IsNotEnum.IS);
            } else {
                noFitPerson++;
                iseffect.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                iseffectreason.put(dynamicObject.getString("id"),
                        ResManager.loadKDString("只可提交并生效审批状态为暂存的人员单据！", "LabDispchBillListPlugin_37", "hr-heo-formplugin"));
            }
        }
        // 判断是否有符合需求的需要生效的人员
        if (fitPerson > 0) {
            // fitPerson above zero means at least one bill was loaded, so objects[0] exists; its
            // fields build the confirm text.
            if (pkIds.length <= 1) {
                showSingleEffect(objects[0]);
            } else {
                // Several rows open a confirmation page tied to EffectOnbrdShowPage and
                // showEffectNotarizePage, carrying the iseffect map of per-id flags.
                List<Map<String, Object>> exportdatalist = getTemplateExportDataList(objects, iseffect, iseffectreason);
                List<HRExportHeadObject> headdatalist = getEffectHeadDataList();
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length),
                        String.valueOf(fitPerson), String.valueOf(noFitPerson),
                        ResManager.loadKDString("人", "LabDispchBillListPlugin_9", "hr-heo-formplugin"),
                        ResManager.loadKDString("执行提交并生效", "LabDispchBillListPlugin_38",
                                "hr-heo-formplugin"),
                        ResManager.loadKDString("操作提交并生效", "LabDispchBillListPlugin_39",
                                "hr-heo-formplugin"),
                        ResManager.loadKDString("提交并生效确认数据",
                                "LabDispchBillListPlugin_40", "hr-heo-formplugin"),
                        exportdatalist,
                        headdatalist, "kd.hr.heo.formplugin.web.stdonbrd.showPage.EffectOnbrdShowPage",
                        "showEffectNotarizePage", iseffect);
                formShowParameter.setCaption(
                        ResManager.loadKDString("提交并生效确认",
                                "LabDispchBillListPlugin_41", "hr-heo-formplugin"));
                this.getView().showForm(formShowParameter);
            }
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("只可提交并生效审批状态为暂存的人员单据！",
                            "LabDispchBillListPlugin_37", "hr-heo-formplugin"));
        }
    }

    /**
     * 生成劳务派遣申请单
     */
    private void newLabDispch() {
        // Opens an empty bill in a new main tab. No pk is set; a newly generated long id for
        // heo_labdispchbill is passed as the person custom parameter, the same parameter openBill
        // fills with an existing id.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("heo_labdispchbill");
        showParameter.setCustomParam("person",
                ORM.create().genLongId("heo_labdispchbill"));
        showParameter.setCaption(ResManager.loadKDString("新增派遣人员",
                "LabDispchBillListPlugin_42", "hr-heo-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 单条记录的提交并生效直接弹出确认框
     *
     * @param onbrdObject 入场申请单据
     */
    private void showSingleEffect(DynamicObject onbrdObject) {
        // Text longer than 40 characters goes into a titled OK/Cancel confirm, shorter text into a
        // plain one; both report back with callback id confirm_effect.
        String effectWord = this.getEffectWord(onbrdObject);
        // 提示语较长时使用带标题的确认框
        if (effectWord.length() > 40) {
            this.getView().showConfirm(
                    ResManager.loadKDString("提交并生效单据提醒",
                            "LabDispchBillListPlugin_43", "hr-heo-formplugin"),
                    (effectWord), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("confirm_effect", this));
        } else {
            this.getView().showConfirm((effectWord), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("confirm_effect", this));

        }

    }

    /**
     * 提交并生效二次提示
     */
    private void effectConfirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Either OK or Yes counts as consent; any other result, such as Cancel, closes the box
        // without running anything.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK
                || messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView) this.getView();
            // The selection is read again when the box closes, not taken from the moment it
            // opened, so it must still hold the bill that was confirmed.
            Object[] pkIds = listview.getSelectedRows().getPrimaryKeyValues();
            try {
                // The option variables carry a source marker and the ids as a JSON array, handed
                // to the submiteffect operation together with the invocation.
                OperateOption option = OperateOption.create();
                option.setVariableValue("opsource",
                        "opresource_list");
                option.setVariableValue("opresource_pkids", HRJSONUtils.toString(pkIds));
                OperationResult result = this.getView().invokeOperation("submiteffect", option);
                // A failed result shows its message; on success nothing is shown besides the
                // refresh.
                if (!result.isSuccess()) {
                    this.getView().showErrorNotification(result.getMessage());
                }
                listview.refresh();
            } catch (Exception e) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("提交并生效失败！失败原因：",
                                "LabDispchBillListPlugin_45", "hr-heo-formplugin") + e);
                listview.refresh();
            }
        }
    }

    /**
     * 删除二次提示页面
     *
     * @param messageBoxClosedEvent
     */
    private void deleteConfirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes proceeds, matching the YesNo box opened by deleteOnbrd.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView) this.getView();
            Object[] pkIds = listview.getSelectedRows().getPrimaryKeyValues();
            DeleteOnbrdShowPage stdOnbrdDelte = new DeleteOnbrdShowPage();
            // The selected ids are cast to Long by objectToLong before
            // DeleteOnbrdShowPage.deleAllInfo performs the deletion.
            OperationResult result = stdOnbrdDelte.deleAllInfo(objectToLong(pkIds));
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "LabDispchBillListPlugin_46", "hr-heo-formplugin"));
            } else {
                this.getView().showErrorNotification(result.getMessage());
            }
            // The refresh runs whether or not the deletion succeeded, so the list shows the
            // current state either way.
            listview.invokeOperation("refresh");
        }
    }

    /**
     * 提交并生效弹窗提示语
     *
     * @param onbrdObject
     */
    private String getEffectWord(final DynamicObject onbrdObject) {
        // Builds the confirm text in order: name, employee number, entry date as yyyy-MM-dd, admin
        // org name, then position name or job name, then labour relation type name.
        StringBuilder effectWord = new StringBuilder();
        Date effectDate = onbrdObject.getDate("effectdate");
        // aadminorg and alaborreltype are read with no null check, and ajob too whenever aposition
        // is empty, so the bill must carry these references.
        DynamicObject adminObject = onbrdObject.getDynamicObject("aadminorg");
        DynamicObject positionObject = onbrdObject.getDynamicObject("aposition");
        DynamicObject jobObject = onbrdObject.getDynamicObject("ajob");
        DynamicObject laborrelTypeObject = onbrdObject.getDynamicObject("alaborreltype");
        effectWord = effectWord.append(onbrdObject.getString("name"))
                .append(ResManager.loadKDString("(工号", "LabDispchBillListPlugin_47",
                        "hr-heo-formplugin"))
                .append(onbrdObject.getString("empnumber")).append(ResManager
                        .loadKDString(")将在", "LabDispchBillListPlugin_48", "hr-heo-formplugin"))
                .append(HRDateTimeUtils.format(effectDate, "yyyy-MM-dd")).append(ResManager
                        .loadKDString("正式入场到", "LabDispchBillListPlugin_49", "hr-heo-formplugin"))
                .append(adminObject.getString("name"))
                .append('-').append(positionObject != null ? positionObject.getString("name") : jobObject.getString("name"))
                .append(ResManager.loadKDString("，用工关系类型为", "LabDispchBillListPlugin_50",
                        "hr-heo-formplugin"))
                .append(laborrelTypeObject.getString("name"))
                .append(ResManager.loadKDString("，请再次确认！", "LabDispchBillListPlugin_51",
                        "hr-heo-formplugin"));
        return effectWord.toString();
    }

    /**字段值数据
     *
     * @return
     */
    private List<Map<String, Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects, Map<String, IsNotEnum> isFlag, Map<String, Object> reason) {
        // Builds one row map per loaded bill, keyed by the same field keys as getBaseHeadDataList
        // plus isflag and reason, so rows and columns line up by key.
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 17 is only an initial capacity for the map; it does not limit the entries.
            Map<String, Object> map = new HashMap<>(17);
            map.put("name", dynamicObject.getString("name"));
            map.put("mobile", dynamicObject.getString("mobile"));
            map.put("email", dynamicObject.getString("email"));
            map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));
            map.put("acompany.name", dynamicObject.getString("acompany.name"));
            map.put("aposition.name", dynamicObject.getString("aposition.name"));
            map.put("ajob.name", dynamicObject.getString("ajob.name"));
            map.put("effectdate",HRDateTimeUtils.format(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
            // Every bill's id must be present in isFlag, or get returns null and getValue throws;
            // each caller puts a flag for every loaded bill.
            map.put("isflag", isFlag.get(dynamicObject.getString("id")).getValue());
            //入场状态
            switch (dynamicObject.getString("enrollstatus")){
                case "1" :
                    map.put("enrollstatus", ResManager.loadKDString("待入场", "LabDispchBillListPlugin_52", "hr-heo-formplugin"));
                    break;
                case "2" :
                    map.put("enrollstatus", ResManager.loadKDString("已入场", "LabDispchBillListPlugin_53", "hr-heo-formplugin"));
                    break;
                case "-1" :
                    map.put("enrollstatus", ResManager.loadKDString("入场终止", "LabDispchBillListPlugin_54", "hr-heo-formplugin"));
                    break;
                case "-2" :
                    map.put("enrollstatus", ResManager.loadKDString("待生效", "LabDispchBillListPlugin_55", "hr-heo-formplugin"));
                    break;
                default:;
            }
            // Audit codes A to F become their labels; any other code leaves no auditstatus entry
            // in the row.
            switch (dynamicObject.getString("auditstatus")){
                case "A" :
                    //暂存
                    map.put("auditstatus", ResManager.loadKDString("暂存", "LabDispchBillListPlugin_56", "hr-heo-formplugin"));
                    break;
                case "B" :
                    //已提交
                    map.put("auditstatus", ResManager.loadKDString("已提交", "LabDispchBillListPlugin_57", "hr-heo-formplugin"));
                    break;
                case "C" :
                    //审批通过
                    map.put("auditstatus", ResManager.loadKDString("审批通过", "LabDispchBillListPlugin_58", "hr-heo-formplugin"));
                    break;
                case "D" :
                    //审批中
                    map.put("auditstatus", ResManager.loadKDString("审批中", "LabDispchBillListPlugin_59", "hr-heo-formplugin"));
                    break;
                case "E" :
                    //审批不通过
                    map.put("auditstatus", ResManager.loadKDString("审批不通过", "LabDispchBillListPlugin_60", "hr-heo-formplugin"));
                    break;
                case "F" :
                    //已废弃
                    map.put("auditstatus", ResManager.loadKDString("已废弃", "LabDispchBillListPlugin_61", "hr-heo-formplugin"));
                    break;
                default:;
            }
            // The reason text is copied only when the flag's code is 0; other flags get an empty
            // string, so that column is never missing.
            if (isFlag.get(dynamicObject.getString("id")).getCode() == 0){
                map.put("reason", reason.get(dynamicObject.getString("id")));
            } else {
                map.put("reason", "");
            }
            exportdatalist.add(map);
        }
        return exportdatalist;
    }

    /**字段名数据
     *
     * @return
     */
    private List<HRExportHeadObject> getBreakUpHeadDataList() {
        // Each operation's head list is the base columns followed by its own isflag and reason
        // columns, whose keys match the row maps.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可终止", "LabDispchBillListPlugin_62", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可终止原因", "LabDispchBillListPlugin_63", "hr-heo-formplugin")));
        return headdatalist;
    }

    private List<HRExportHeadObject> getChgEntryHeadDataList() {
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可变更入场日期", "LabDispchBillListPlugin_64", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可变更入场日期原因", "LabDispchBillListPlugin_65", "hr-heo-formplugin")));
        return headdatalist;
    }

    private List<HRExportHeadObject> getEntryHeadDataList() {
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可确认入场", "LabDispchBillListPlugin_66", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可确认入场原因", "LabDispchBillListPlugin_67", "hr-heo-formplugin")));
        return headdatalist;
    }

    private List<HRExportHeadObject> getEffectHeadDataList() {
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可提交并生效", "LabDispchBillListPlugin_68", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可提交并生效原因", "LabDispchBillListPlugin_69", "hr-heo-formplugin")));
        return headdatalist;
    }

    /**
     * Column titles for the multi-row delete confirmation page built in deleteOnbrd.
     */
    private List<HRExportHeadObject> getDeleteHeadDataList() {
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可删除", "LabDispchBillListPlugin_70", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可删除原因", "LabDispchBillListPlugin_71", "hr-heo-formplugin")));
        return headdatalist;
    }

    /**
     * Column order on every confirmation page follows this list: name, mobile, email, company,
     * department, position, job, entry date, entry status, audit status.
     */
    private List<HRExportHeadObject> getBaseHeadDataList() {
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "LabDispchBillListPlugin_72", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("mobile", ResManager.loadKDString("手机号码", "LabDispchBillListPlugin_73", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("个人电子邮箱", "LabDispchBillListPlugin_74", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("acompany.name", ResManager.loadKDString("入场公司", "LabDispchBillListPlugin_75", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("aadminorg.name", ResManager.loadKDString("入场部门", "LabDispchBillListPlugin_76", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("aposition.name", ResManager.loadKDString("入场岗位", "LabDispchBillListPlugin_77", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("ajob.name", ResManager.loadKDString("入场职位", "LabDispchBillListPlugin_78", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("入场日期", "LabDispchBillListPlugin_79", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("enrollstatus", ResManager.loadKDString("入场状态", "LabDispchBillListPlugin_80", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("auditstatus", ResManager.loadKDString("审批状态", "LabDispchBillListPlugin_81", "hr-heo-formplugin")));
        return headdatalist;
    }

    /**
     * Casts each key to Long, so a key held as another type throws ClassCastException; an empty
     * input gives an empty array.
     */
    private Long[] objectToLong(Object[] objects) {
        Long[] ids = new Long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = (Long) objects[i];
        }
        return ids;
    }
}
