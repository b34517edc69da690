/*
 * Drives the list of intern onboarding bills: it filters which bills the list shows, sends each
 * successful toolbar operation to a handler, and opens the form or confirmation page that
 * operation needs. Each selection handler loads the pre-enrollment records for the selected keys
 * and marks every record as allowed or not, with a reason. It then shows an error, opens the
 * target form directly for one selected row, or, for several rows, opens a confirmation page with
 * totals and an export table. Single-row delete and submit-and-effect show a message box instead,
 * and confirmCallBack routes its answer by callback id to a follow-up that reads the list
 * selection again. Export rows come from getTemplateExportDataList, and their columns come from
 * the get*HeadDataList methods, each of which extends getBaseHeadDataList.
 */
package kd.hr.heo.formplugin.web.internship;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.operate.FormOperate;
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
 * 实习生单据列表插件
 */
public class InternShipBillListPlugin extends AbstractListPlugin {

    /**
     * Shared logger; the only place this class uses it is to record a checked IOException raised
     * while building a single-row form or a multi-row confirmation page.
     */
    private static final Log logger = LogFactory.getLog(InternShipBillListPlugin.class);
    /**
     * Callback id for the single-row delete message box. deleteOnbrd passes it when it shows the
     * box, and confirmCallBack matches the same constant to route the answer to
     * deleteConfirmCallBack, so both sides must keep using this constant.
     */
    private static final String KEY_CONFIRM_DELETE = "confirm_delete";

    /**
     * Runs whenever the list builds its query. The condition is appended to the event's existing
     * filters rather than replacing them, so only bills whose billresource field equals "3" are
     * listed, on top of any other filtering already present.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("billresource", "=", "3"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The base handling runs first, and the plugin-specific routing below runs after it on the
        // same event.
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The view is cast to IListView because the selection read here and the refresh at the end
        // are list-only calls. The selection is taken once and passed to every handler, so all
        // handlers work on the rows that were checked when the operation finished.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        // close and refresh return before the switch, so they reach no handler and also skip the
        // extra listview.refresh() at the end of the method.
        if ("close".equals(formOperate.getOperateKey()) || "refresh".equals(formOperate.getOperateKey())) {
            return;
        }
        // Each case runs its handler only when the operation result is successful. A failed result
        // does nothing in its case and drops through to the final refresh. Unknown keys reach
        // default and are also only refreshed.
        switch (formOperate.getOperateKey()) {
            case "donothing_new":
                //新增
                if (operationResult.isSuccess()) {
                    // Creating a bill needs no selected rows, so this case has no selection check
                    // and opens the entry form straight away.
                    this.newIntShip();
                }
                break;
            case "donothing_effectbtn":
                //提交并生效
                if (operationResult.isSuccess()) {
                    // An empty selection shows an operation-specific error and returns from the
                    // whole method, which also skips the list refresh at the end. Every case that
                    // works on selected rows below repeats this same guard with its own message.
                    if (selectedRows.size() <= 0) {
                        listview.showErrorNotification(ResManager.loadKDString("请先选择需要提交并生效的实习生单据！", "InternShipBillListPlugin_0", "hr-heo-formplugin", new Object[0]));
                        return;
                    }
                    this.effectOnbrd(selectedRows);
                }
                break;
            case "donothing_btn_entry":
                //确认入职
                if (operationResult.isSuccess()) {
                    if (selectedRows.size() <= 0) {
                        listview.showErrorNotification(ResManager.loadKDString("请先选择需要执行确认入职的实习生单据!", "InternShipBillListPlugin_1", "hr-heo-formplugin", new Object[0]));
                        return;
                    }
                    this.entryIntShip(selectedRows);
                }
                break;
            case "donothing_breakup":
                //终止入职
                if (operationResult.isSuccess()) {
                    if (selectedRows.size() <= 0) {
                        listview.showErrorNotification(ResManager.loadKDString("请先选择需要执行终止入职的实习生单据!", "InternShipBillListPlugin_2", "hr-heo-formplugin", new Object[0]));
                        return;
                    }
                    this.breakUpIntShip(selectedRows);
                }
                break;
            case "donothing_delete":
                //删除
                if (operationResult.isSuccess()) {
                    if (selectedRows.size() <= 0) {
                        listview.showErrorNotification(ResManager.loadKDString("请先选择需要删除的单据！", "InternShipBillListPlugin_3", "hr-heo-formplugin", new Object[0]));
                        return;
                    }
                    this.deleteOnbrd(selectedRows);
                }
                break;
            case "donothing_sign":
                //签订协议
                if (operationResult.isSuccess()) {
                    if (selectedRows.size() <= 0) {
                        listview.showErrorNotification(ResManager.loadKDString("请先选择需要执行签订协议的实习生单据！", "InternShipBillListPlugin_4", "hr-heo-formplugin", new Object[0]));
                        return;
                    }
                    this.signIntShip(selectedRows);
                }
                break;
            case "donothing_chgentdate":
                //变更入职日期
                if (operationResult.isSuccess()) {
                    if (selectedRows.size() <= 0) {
                        listview.showErrorNotification(ResManager.loadKDString("请先选择需要执行变更入职日期的实习生单据！", "InternShipBillListPlugin_5", "hr-heo-formplugin", new Object[0]));
                        return;
                    }
                    this.chgEntryDate(selectedRows);
                }
                break;
            default:
                break;

        }
        // Reached after every routed case except those that returned early on an empty selection.
        // It reloads the list rows right after the handler has opened its form or message box.
        listview.refresh();
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handling runs first. The callback id then picks the follow-up: "confirm_effect"
        // comes from showSingleEffect and KEY_CONFIRM_DELETE from deleteOnbrd. Any other id is
        // ignored in this class.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirm_effect":
                this.effectConfirmCallBack(messageBoxClosedEvent);
                break;
            case KEY_CONFIRM_DELETE:
                this.deleteConfirmCallBack(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 单据名称列表超链接点击
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the event suppresses the platform's default hyperlink action, so the only
        // visible result is the form opened by openBill. Clicks on any field other than name
        // therefore open nothing at all.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billlist = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's key is cast to Long and unboxed, so the list's primary key must be a
        // non-null Long here, or the cast or unboxing throws.
        long pkId = (Long) billlist.getFocusRowPkId();
        switch (fieldName) {
            case "name":
                openBill(pkId);
                break;
            default:
                break;

        }
    }

    /**
     * Opens an existing bill read-only (OperationStatus.VIEW) in a new main tab. The same key is
     * passed both as the form's primary key and as the "person" custom parameter, the parameter
     * under which newIntShip passes a freshly generated id.
     */
    private void openBill(long pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("heo_intshpbill");
        showParameter.setCustomParam("person", pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(pkId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("heo_intshpbill");
        // Reads only the bill's name to build the caption "实习单据 - <name>". A row must exist for
        // this key, because dy is used without a null check on the next line.
        DynamicObject dy = helper.queryOriginalOne("name", Long.valueOf(pkId));
        showParameter.setCaption(ResManager.loadKDString("实习单据 - ", "InternShipBillListPlugin_6", "hr-heo-formplugin", new Object[0]) + dy.getString("name"));
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 新增实习人员
     */
    private void newIntShip() {
        // Unlike openBill, this sets no pkId and no VIEW status. Instead it generates a new long
        // id for heo_intshpbill up front and passes it as the "person" custom parameter, so the
        // opened form receives that id before anything is saved.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("heo_intshpbill");
        showParameter.setCustomParam("person", ORM.create().genLongId("heo_intshpbill"));
        showParameter.setCaption(ResManager.loadKDString("新增实习人员", "InternShipBillListPlugin_7", "hr-heo-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

    /**
     * 签订协议
     */
    private void signIntShip(ListSelectedRowCollection selectedRows) {
        // Sign-agreement handler. It validates the selected bills, then opens heo_intshpsign for
        // one allowed row, or a confirmation page for several rows where at least one passes.
        IFormView view = this.getView();
        // flag records that at least one record was rejected. message keeps only the most recent
        // rejection text, and that text is what the user sees on every error path below.
        Boolean flag = false;
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        String message = "";
        // nofitperson counts rejected records. The multi-row branch compares it with the selection
        // size to tell "some rejected" from "all rejected".
        int nofitperson = 0;
        // fitSelects starts as a clone of the selection, so rejected rows can be removed from it
        // without changing the list's own selection. Its remaining keys become the selectedRowIds
        // passed on from the confirmation page.
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
        // Both maps are keyed by the record id as a string. isSignMap gets IS or NOT for every
        // record. isSignReasonMap gets an entry only for NOT, and getTemplateExportDataList reads
        // the two maps back with the same string keys.
        Map<String, IsNotEnum> isSignMap = new HashMap<>();
        Map<String, Object> isSignReasonMap = new HashMap<>();
        // With exactly one record, the checks depend on the status. A draft bill (auditstatus A)
        // still pending onboarding (enrollstatus 1), an already onboarded bill (2) and a
        // terminated bill (-1) are each rejected with their own message. Every other combination
        // is allowed, including for example A with status -2.
        if (objects.length == 1) {
            String enrollstatus = objects[0].getString("enrollstatus");
            String auditStatus = objects[0].getString("auditstatus");
            // 判断入职人员的审批状态，如为暂存，提示：该实习生单据审批状态为暂存，请先进行单据审批操作！
            if ("A".equals(auditStatus)
                    && "1".equals(enrollstatus)) {
                message = ResManager.loadKDString("该实习生单据审批状态为暂存，请先进行单据审批操作！",
                        "InternShipBillListPlugin_8", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                // The row key goes through String.valueOf and Long.parseLong before the
                // comparison, so any key whose text form is an integer matches the record id as a
                // long. Only the row with this record's id is dropped from fitSelects.
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isSignMap.put(objects[0].getString("id"), IsNotEnum.NOT);
                isSignReasonMap.put(objects[0].getString("id"), message);
            } else if ("2".equals(enrollstatus)) {
                //判断是否已确认入职
                message = ResManager.loadKDString("该实习生单据已确认入职，请在实习生档案列表或实习生档案中执行签订协议操作！",
                        "InternShipBillListPlugin_9", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isSignMap.put(objects[0].getString("id"), IsNotEnum.NOT);
                isSignReasonMap.put(objects[0].getString("id"), message);
            } else if ("-1".equals(enrollstatus)) {
                //已终止
                message = ResManager.loadKDString("该实习生单据已废弃，不可执行签订协议操作！",
                        "InternShipBillListPlugin_10", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isSignMap.put(objects[0].getString("id"), IsNotEnum.NOT);
                isSignReasonMap.put(objects[0].getString("id"), message);
            } else {
                isSignMap.put(objects[0].getString("id"), IsNotEnum.IS);
            }
        } else {
            // With several records the rule is stricter and ignores the audit status: only
            // enrollstatus -2 passes, and everything else is rejected with one shared message. For
            // example, statuses -2, 1 and -2 give two allowed records, one rejected record and
            // nofitperson = 1.
            for (DynamicObject dynamicObject : objects) {
                String enrollstatus = dynamicObject.getString("enrollstatus");
                if (!"-2".equals(enrollstatus)) {
                    message = ResManager.loadKDString("只可操作入职状态为待生效的实习生单据！",
                            "InternShipBillListPlugin_11", "hr-heo-formplugin", new Object[0]);
                    flag = true;
                    nofitperson++;
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == dynamicObject.getLong("id"));
                    isSignMap.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isSignReasonMap.put(dynamicObject.getString("id"), message);
                } else {
                    isSignMap.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }
        }
        try {
            // The branch depends on the selection size, not on the record count. A single selected
            // row never gets a confirmation page: it either shows the rejection message or opens
            // heo_intshpsign directly as a modal form.
            if (selectedRows.size() == 1) {
                // 单人默认不需要确认页
                if (flag) {
                    view.showErrorNotification(message);
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The sign form and the single-row break-up form set the _submaintab_ target
                    // key. The entry-confirmation and date-change forms opened below do not set
                    // it.
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    formShowParameter.setFormId("heo_intshpsign");
                    formShowParameter.setCaption(ResManager.loadKDString("签订协议", "InternShipBillListPlugin_12", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    // Registers a close callback with action id heo_intshpbill on this plugin.
                    // This class defines no closedCallBack, so nothing here reacts to that id.
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                    return;
                }
            } else {
                // At least one row passed. The confirmation page gets the counts as text. For
                // example, 4 selected with 1 rejected gives "4", "3" and "1", and selectedRowIds
                // then carries only the 3 keys left in fitSelects. If every row was rejected, the
                // else branch shows the last rejection message instead.
                if (nofitperson != selectedRows.size()) {
                    String allPerson = HRJSONUtils.toString(selectedRows.size());
                    String fitPerson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
                    String noFitPerson = HRJSONUtils.toString(nofitperson);
                    List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects, isSignMap, isSignReasonMap);
                    List<HRExportHeadObject> headDataList = getSignHeadDataList();
                    // Arguments, in order: total, allowed and rejected counts; the unit word "人";
                    // two action phrases; the export title; the rows and columns built above; the
                    // target form heo_intshpsign; the caption; and the heo_intshpbill id. The
                    // caption is then overridden right after the call.
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allPerson, fitPerson, noFitPerson,
                            ResManager.loadKDString("人", "InternShipBillListPlugin_13", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作签订协议", "InternShipBillListPlugin_14", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作签订协议", "InternShipBillListPlugin_14", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("签订协议确认数据", "InternShipBillListPlugin_15", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList, "heo_intshpsign",
                            ResManager.loadKDString("签订协议", "InternShipBillListPlugin_12", "hr-heo-formplugin", new Object[0]), "heo_intshpbill");
                    formShowParameter.setCaption(ResManager.loadKDString("签订协议确认", "InternShipBillListPlugin_16", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                } else {
                    // 全部不符合时提示
                    view.showErrorNotification(message);
                }
            }
        } catch (IOException e) {
            // A checked IOException raised anywhere in the try block is only logged, so in that
            // case the user sees neither a form nor a message.
            logger.error(e);
        }
    }


    /**
     * 执行确认入职
     *
     * @param selectedRows
     */
    private void entryIntShip(ListSelectedRowCollection selectedRows) {
        // Confirm-onboarding handler. It uses the same check-then-show pattern as signIntShip,
        // with rejection texts specific to confirming entry. A single allowed row opens
        // heo_intconfentry.
        Boolean flag = false;
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        String message = "";
        int nofitperson = 0;
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
        // isEntry holds IS or NOT for each record id. isEntryReason holds text only for NOT
        // entries, and both are handed to getTemplateExportDataList for the export table.
        HashMap<String, IsNotEnum> isEntry = new HashMap<>();
        HashMap<String, Object> isEntryReason = new HashMap<>();
        if (objects.length == 1) {
            String enrollstatus = objects[0].getString("enrollstatus");
            String auditStatus = objects[0].getString("auditstatus");
            // 判断入职人员的审批状态，如为暂存，提示：该实习生单据审批状态为暂存，请先进行单据审批操作！
            if ("A".equals(auditStatus)
                    && "1".equals(enrollstatus)) {
                message = ResManager.loadKDString("该实习生单据审批状态为暂存，请先进行单据审批操作！",
                        "InternShipBillListPlugin_8", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("2".equals(enrollstatus)) {
                message = ResManager.loadKDString("该实习生单据已确认入职，不可重复执行确认入职操作！", "InternShipBillListPlugin_17", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("-1".equals(enrollstatus)) {
                //已终止
                message = ResManager.loadKDString("该实习生单据已废弃，不可执行确认入职操作！", "InternShipBillListPlugin_18", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else {
                isEntry.put(objects[0].getString("id"), IsNotEnum.IS);
            }
        } else {
            for (DynamicObject dynamicObject : objects) {
                String enrollstatus = dynamicObject.getString("enrollstatus");
                // With several records, only enrollstatus -2 (labelled 待生效 in the export) may be
                // confirmed, whatever its audit status.
                if (!"-2".equals(enrollstatus)) {
                    message = ResManager.loadKDString("只可操作入职状态为待生效的实习生单据！", "InternShipBillListPlugin_11", "hr-heo-formplugin", new Object[0]);
                    flag = true;
                    nofitperson++;
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == dynamicObject.getLong("id"));
                    isEntry.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isEntryReason.put(dynamicObject.getString("id"), message);
                } else {
                    isEntry.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }
        }
        try {
            // One selected row either shows its rejection text or opens heo_intconfentry as a
            // modal form, with the whole selection's keys as selectedRowIds. This form is not
            // given a target key.
            if (selectedRows.size() == 1) {
                // 单人默认不需要确认页
                if (flag) {
                    this.getView().showErrorNotification(message);
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setFormId("heo_intconfentry");
                    formShowParameter.setCaption(ResManager.loadKDString("确认入职", "InternShipBillListPlugin_19", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                    return;
                }
            } else {
                if (nofitperson != selectedRows.size()) {
                    String allPerson = HRJSONUtils.toString(selectedRows.size());
                    String fitPerson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
                    String noFitPerson = HRJSONUtils.toString(nofitperson);
                    List<Map<String, Object>> exportDataList = this.getTemplateExportDataList(objects, isEntry, isEntryReason);
                    // The form reached from the confirmation page depends on how many rows
                    // survive. Exactly one uses the single-bill form heo_intconfentry, and two or
                    // more use heo_intconfentrylist. For example, 3 selected with 2 rejected
                    // leaves fitSelects at size 1, so the single form is chosen.
                    String jumpPage = fitSelects.size() == 1 ? "heo_intconfentry" : "heo_intconfentrylist";
                    List<HRExportHeadObject> headDataList = this.getEntryHeadDataList();
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allPerson, fitPerson, noFitPerson,
                            ResManager.loadKDString("人", "InternShipBillListPlugin_13", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作确认入职", "InternShipBillListPlugin_20", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作确认入职", "InternShipBillListPlugin_20", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("入职确认数据", "InternShipBillListPlugin_21", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList, jumpPage,
                            ResManager.loadKDString("确认入职", "InternShipBillListPlugin_19", "hr-heo-formplugin", new Object[0]), "heo_intshpbill");
                    formShowParameter.setCaption(ResManager.loadKDString("入职确认", "InternShipBillListPlugin_22", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                } else {
                    // 全部不符合时提示
                    this.getView().showErrorNotification(message);
                }
            }
        } catch (IOException e) {
            // As in the other handlers, a checked IOException from the try block is only logged
            // and the user gets no feedback.
            logger.error(e);
        }
    }

    /**
     * 变更入职日期
     *
     * @param selectedRows
     */
    private void chgEntryDate(ListSelectedRowCollection selectedRows) {
        // Change-entry-date handler. It applies the same status rules as entryIntShip and differs
        // only in its messages, its export columns and its target forms heo_intchgentry and
        // heo_intchgentrylist.
        Boolean flag = false;
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        String message = "";
        int nofitperson = 0;
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
        HashMap<String, IsNotEnum> isEntry = new HashMap<>();
        HashMap<String, Object> isEntryReason = new HashMap<>();
        if (objects.length == 1) {
            String enrollstatus = objects[0].getString("enrollstatus");
            String auditStatus = objects[0].getString("auditstatus");
            // 判断入职人员的审批状态，如为暂存
            if ("A".equals(auditStatus)
                    && "1".equals(enrollstatus)) {
                message = ResManager.loadKDString("该实习生单据审批状态为暂存，请先进行单据审批操作！", "InternShipBillListPlugin_8",
                        "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue()))
                        == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("2".equals(enrollstatus)) {
                message = ResManager.loadKDString("该实习生单据已确认入职，不可变更入职日期！",
                        "InternShipBillListPlugin_23", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else if ("-1".equals(enrollstatus)) {
                //已终止
                message = ResManager.loadKDString("该实习生单据已废弃，不可执行变更入职日期操作！",
                        "InternShipBillListPlugin_24", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue()))
                        == objects[0].getLong("id"));
                isEntry.put(objects[0].getString("id"), IsNotEnum.NOT);
                isEntryReason.put(objects[0].getString("id"), message);
            } else {
                isEntry.put(objects[0].getString("id"), IsNotEnum.IS);
            }
        } else {
            for (DynamicObject dynamicObject : objects) {
                String enrollstatus = dynamicObject.getString("enrollstatus");
                // With several bills, any status other than -2 is rejected here, even the
                // pending-onboarding status 1 that the single-bill path would let through.
                if (!"-2".equals(enrollstatus)) {
                    message = ResManager.loadKDString("只可操作入职状态为待生效的实习生单据！",
                            "InternShipBillListPlugin_11", "hr-heo-formplugin", new Object[0]);
                    flag = true;
                    nofitperson++;
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue()))
                            == dynamicObject.getLong("id"));
                    isEntry.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isEntryReason.put(dynamicObject.getString("id"), message);
                } else {
                    isEntry.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }
        }
        try {
            // A single row skips the confirmation page. If it was rejected, its message is shown;
            // if not, heo_intchgentry opens as a modal form with the selected key.
            if (selectedRows.size() == 1) {
                // 单人默认不需要确认页
                if (flag) {
                    this.getView().showErrorNotification(message);
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setFormId("heo_intchgentry");
                    formShowParameter.setCaption(ResManager.loadKDString("变更入职日期", "InternShipBillListPlugin_25", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                    return;
                }
            } else {
                if (nofitperson != selectedRows.size()) {
                    String allPerson = HRJSONUtils.toString(selectedRows.size());
                    String fitPerson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
                    String noFitPerson = HRJSONUtils.toString(nofitperson);
                    List<Map<String, Object>> exportDataList = this.getTemplateExportDataList(objects, isEntry, isEntryReason);
                    List<HRExportHeadObject> headDataList = this.getChgEntryHeadDataList();
                    // As in entryIntShip, the form opened after confirmation is the single form
                    // when exactly one row survives and the list form otherwise. For example, 5
                    // selected with 1 rejected leaves 4 rows, so heo_intchgentrylist is used.
                    String jumpPage = fitSelects.size() == 1 ? "heo_intchgentry" : "heo_intchgentrylist";
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allPerson, fitPerson, noFitPerson,
                            ResManager.loadKDString("人", "InternShipBillListPlugin_13", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作变更入职日期", "InternShipBillListPlugin_26", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作变更入职日期", "InternShipBillListPlugin_26", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("变更日期确认数据", "InternShipBillListPlugin_27", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList, jumpPage,
                            ResManager.loadKDString("变更入职日期", "InternShipBillListPlugin_25", "hr-heo-formplugin", new Object[0]), "heo_intshpbill");
                    formShowParameter.setCaption(ResManager.loadKDString("变更入职日期确认", "InternShipBillListPlugin_28", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                } else {
                    // 全部不符合时提示
                    this.getView().showErrorNotification(message);
                }
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * 执行终止入职
     *
     * @param selectedRows
     */
    private void breakUpIntShip(ListSelectedRowCollection selectedRows) {
        // Terminate-onboarding handler. It uses the same validation pattern, but every path,
        // single or multiple, ends at the heo_intbreakentrylist form.
        Boolean flag = false;
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        String message = "";
        int nofitperson = 0;
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
        HashMap<String, IsNotEnum> isBreakUp = new HashMap<>();
        HashMap<String, Object> isBreakUpReason = new HashMap<>();
        if (objects.length == 1) {
            String enrollstatus = objects[0].getString("enrollstatus");
            String auditStatus = objects[0].getString("auditstatus");
            // 判断入职人员的审批状态，如为暂存，提示：该实习生单据审批状态为暂存，请先进行单据审批操作！
            if ("A".equals(auditStatus)
                    && "1".equals(enrollstatus)) {
                message = ResManager.loadKDString("该实习生单据审批状态为暂存，请先进行单据审批操作！",
                        "InternShipBillListPlugin_8", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isBreakUp.put(objects[0].getString("id"), IsNotEnum.NOT);
                isBreakUpReason.put(objects[0].getString("id"), message);
            } else if ("2".equals(enrollstatus)) {
                //判断是否已确认入职
                message = ResManager.loadKDString("该实习生单据已确认入职，不可执行终止入职操作！", "InternShipBillListPlugin_29", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isBreakUp.put(objects[0].getString("id"), IsNotEnum.NOT);
                isBreakUpReason.put(objects[0].getString("id"), message);
            } else if ("-1".equals(enrollstatus)) {
                //已终止
                message = ResManager.loadKDString("该实习生单据已废弃，不可执行终止入职操作！", "InternShipBillListPlugin_30", "hr-heo-formplugin", new Object[0]);
                flag = true;
                nofitperson++;
                fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue())) == objects[0].getLong("id"));
                isBreakUp.put(objects[0].getString("id"), IsNotEnum.NOT);
                isBreakUpReason.put(objects[0].getString("id"), message);
            } else {
                isBreakUp.put(objects[0].getString("id"), IsNotEnum.IS);
            }
        } else {
            for (DynamicObject dynamicObject : objects) {
                String enrollstatus = dynamicObject.getString("enrollstatus");
                // With several records, only enrollstatus -2 is accepted here. The rejection text
                // is the one shared by every rejected record, and it is what the user sees if all
                // are rejected.
                if (!"-2".equals(enrollstatus)) {
                    message = ResManager.loadKDString("只可操作入职状态为入职中或待生效的实习生单据！",
                            "InternShipBillListPlugin_31", "hr-heo-formplugin", new Object[0]);
                    flag = true;
                    nofitperson++;
                    fitSelects.removeIf(select -> Long.parseLong(String.valueOf(select.getPrimaryKeyValue()))
                            == dynamicObject.getLong("id"));
                    isBreakUp.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isBreakUpReason.put(dynamicObject.getString("id"), message);
                } else {
                    isBreakUp.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            }
        }
        try {
            // The single-row path opens heo_intbreakentrylist directly with the _submaintab_
            // target key. The multi-row path below passes the same form id to the confirmation
            // page, so there is no single-versus-list choice as in entryIntShip.
            if (selectedRows.size() == 1) {
                // 单人默认不需要确认页
                if (flag) {
                    this.getView().showErrorNotification(message);
                    return;
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    formShowParameter.setFormId("heo_intbreakentrylist");
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    formShowParameter.setCaption(ResManager.loadKDString("终止入职", "InternShipBillListPlugin_32", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                    return;
                }
            } else {
                if (nofitperson != selectedRows.size()) {
                    String allPerson = HRJSONUtils.toString(selectedRows.size());
                    String fitPerson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
                    String noFitPerson = HRJSONUtils.toString(nofitperson);
                    List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects, isBreakUp, isBreakUpReason);
                    List<HRExportHeadObject> headDataList = this.getBreakUpHeadDataList();
                    // Unlike the other handlers, the two action phrases passed here differ: "终止入职"
                    // and "操作终止".
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allPerson, fitPerson, noFitPerson,
                            ResManager.loadKDString("人", "InternShipBillListPlugin_13", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("终止入职", "InternShipBillListPlugin_32", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("操作终止", "InternShipBillListPlugin_33", "hr-heo-formplugin", new Object[0]),
                            ResManager.loadKDString("终止入职确认数据", "InternShipBillListPlugin_34", "hr-heo-formplugin", new Object[0]),
                            exportDataList, headDataList, "heo_intbreakentrylist",
                            ResManager.loadKDString("终止入职", "InternShipBillListPlugin_32", "hr-heo-formplugin", new Object[0]),
                            "heo_intshpbill");
                    formShowParameter.setCaption(ResManager.loadKDString("终止入职确认", "InternShipBillListPlugin_35", "hr-heo-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_intshpbill"));
                    this.getView().showForm(formShowParameter);
                } else {
                    // Every selected record was rejected, so only the last rejection message is
                    // shown and no page opens.
                    this.getView().showErrorNotification(message);
                }
            }

        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * 执行删除
     *
     * @param selectedRows
     */
    private void deleteOnbrd(ListSelectedRowCollection selectedRows) {
        //判断入职状态是否符合条件
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        // Delete handler. A record counts as deletable only when enrollstatus is "1" (labelled 待入职
        // in the export); the audit status is not checked here.
        Integer fitPerson = 0;
        Integer noFitPerson = 0;
        HashMap<String, IsNotEnum> isDelete = new HashMap<>();
        HashMap<String, Object> isDeleteReason = new HashMap<>();
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        // Every record gets an IS or NOT entry in isDelete, and rejected records also get the
        // fixed reason text. No fitSelects copy is kept here, because the confirmation page
        // receives the whole isDelete map instead.
        for (DynamicObject dynamicObject : objects) {
            if (HRStringUtils.equals("1", dynamicObject.getString("enrollstatus"))) {
                //入职状态为待入职
                fitPerson ++;
                isDelete.put(dynamicObject.getString("id"), IsNotEnum.IS);
            } else {
                noFitPerson ++;
                isDelete.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                isDeleteReason.put(dynamicObject.getString("id"), ResManager.loadKDString("只可删除入职状态为待入职的单据！", "InternShipBillListPlugin_36", "hr-heo-formplugin", new Object[0]));
            }
        }
        // If no record is deletable, the error is shown and nothing opens. Otherwise the choice
        // between a message box and a confirmation page depends on the number of selected keys,
        // not on how many records passed.
        if (fitPerson > 0) {
            // One selected key that passed the check means that record is at status 1. A Yes/No
            // delete box is shown, and the actual deletion happens in deleteConfirmCallBack once
            // confirmCallBack matches KEY_CONFIRM_DELETE.
            if (pkIds.length <= 1) {
                //单选只进行删除
                this.getView().showConfirm(ResManager.loadKDString("选中的1条记录删除后将无法恢复，是否继续？", "InternShipBillListPlugin_37", "hr-heo-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(KEY_CONFIRM_DELETE, this));
            } else {
                //查询员工状态在待入职状态的才可进行删除操作,多选都弹出确认页面
                List<Map<String, Object>> exportDataList = this.getTemplateExportDataList(objects, isDelete, isDeleteReason);
                List<HRExportHeadObject> headDataList = this.getDeleteHeadDataList();
                // This getConfirmPage overload takes a class name and method name as strings plus
                // the isDelete map, rather than a target form. No close callback or selectedRowIds
                // parameter is set for the delete page.
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length),
                        String.valueOf(fitPerson), String.valueOf(noFitPerson),
                        ResManager.loadKDString("人", "InternShipBillListPlugin_13", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("执行删除", "InternShipBillListPlugin_38", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("操作删除", "InternShipBillListPlugin_39", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("删除确认数据", "InternShipBillListPlugin_40", "hr-heo-formplugin", new Object[0]),
                        exportDataList, headDataList,
                        "kd.hr.heo.formplugin.web.stdonbrd.showPage.DeleteOnbrdShowPage", "showDeleteNotarizePage", isDelete);
                formShowParameter.setCaption(ResManager.loadKDString("删除确认", "InternShipBillListPlugin_41", "hr-heo-formplugin", new Object[0]));
                this.getView().showForm(formShowParameter);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("只可删除入职状态为待入职的单据！", "InternShipBillListPlugin_36", "hr-heo-formplugin", new Object[0]));
        }

    }

    /**
     * 执行提交并生效
     *
     * @param selectedRows
     */
    private void effectOnbrd(ListSelectedRowCollection selectedRows) {
        // Submit-and-effect handler. A record qualifies only when its auditstatus is "A" (labelled
        // 暂存), whatever its enrollstatus.
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
        Integer fitPerson = 0;
        Integer noFitPerson = 0;
        HashMap<String, IsNotEnum> isEffect = new HashMap<>();
        HashMap<String, Object> isEffectReason = new HashMap<>();
        for (DynamicObject dynamicObject : objects) {
            if (HRStringUtils.equals("A", dynamicObject.getString("auditstatus"))) {
                // 审批状态为暂存
                fitPerson ++;
                isEffect.put(dynamicObject.getString("id"), IsNotEnum.IS);
            } else {
                noFitPerson ++;
                isEffect.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                isEffectReason.put(dynamicObject.getString("id"), ResManager.loadKDString("只可提交并生效审批状态为暂存的人员单据！", "InternShipBillListPlugin_42", "hr-heo-formplugin", new Object[0]));
            }
        }
        // At least one record must qualify. With one selected key, showSingleEffect uses
        // objects[0], so the lookup must have returned that record.
        if (fitPerson > 0) {
            if (pkIds.length <= 1) {
                this.showSingleEffect(objects[0]);
            } else {
                //多选弹出确认页面
                List<Map<String, Object>> exportDataList = this.getTemplateExportDataList(objects, isEffect, isEffectReason);
                List<HRExportHeadObject> headDataList = this.getEffectHeadDataList();
                // For several keys, the confirmation page is built with the EffectOnbrdShowPage
                // class name, the method name showEffectNotarizePage and the isEffect map, the
                // same overload that deleteOnbrd uses.
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(String.valueOf(pkIds.length),
                        String.valueOf(fitPerson), String.valueOf(noFitPerson),
                        ResManager.loadKDString("人", "InternShipBillListPlugin_13", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("执行提交并生效", "InternShipBillListPlugin_43", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("操作提交并生效", "InternShipBillListPlugin_44", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("提交并生效确认数据", "InternShipBillListPlugin_45", "hr-heo-formplugin", new Object[0]),
                        exportDataList, headDataList,
                        "kd.hr.heo.formplugin.web.stdonbrd.showPage.EffectOnbrdShowPage", "showEffectNotarizePage", isEffect);
                formShowParameter.setCaption(ResManager.loadKDString("提交并生效确认", "InternShipBillListPlugin_46", "hr-heo-formplugin", new Object[0]));
                this.getView().showForm(formShowParameter);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("只可提交并生效审批状态为暂存的人员单据！", "InternShipBillListPlugin_42", "hr-heo-formplugin", new Object[0]));
        }
    }

    /**
     * 单选，弹出提示文字后提交并生效
     *
     * @param onbrdObject
     */
    private void showSingleEffect(DynamicObject onbrdObject) {
        // Builds a sentence describing where and when the person will join. Text longer than 40
        // characters uses the showConfirm overload with a separate title and ConfirmTypes.Default.
        // Shorter text uses the plain overload. For example, a 60-character sentence goes into the
        // titled box. Both boxes use OKCancel and the "confirm_effect" callback id.
        String effectWord = this.getEffectWord(onbrdObject);
        if (effectWord.length() > 40) {
            this.getView().showConfirm(ResManager.loadKDString("提交并生效单据提醒", "InternShipBillListPlugin_47", "hr-heo-formplugin", new Object[0]), effectWord,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm_effect", this));
        } else {
            this.getView().showConfirm(effectWord, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_effect", this));
        }
    }

    private void effectConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // OK or Yes continues. Cancel or any other result does nothing, and the list is not
        // refreshed.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK || messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView) this.getView();
            // The keys are read from the list selection when the box closes, not from the record
            // passed to showSingleEffect, so the operation acts on whatever rows are checked at
            // that moment.
            Object[] pkIds = listview.getSelectedRows().getPrimaryKeyValues();
            try {
                // The option carries two variables for the submiteffect operation: opsource set to
                // "opresource_list", and opresource_pkids set to the selected keys as JSON text.
                OperateOption option = OperateOption.create();
                String opResourceKey = "opsource";
                option.setVariableValue(opResourceKey, "opresource_list");
                String opresourceKey = "opresource_pkids";
                option.setVariableValue(opresourceKey, HRJSONUtils.toString(pkIds));
                // The operation is invoked on this list view. A failed result shows its message,
                // and the list is refreshed in either case.
                OperationResult result = this.getView().invokeOperation("submiteffect", option);
                if (!result.isSuccess()) {
                    getView().showErrorNotification(result.getMessage());
                }
                listview.refresh();
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("提交并生效失败！失败原因：",
                        "InternShipBillListPlugin_49", "hr-heo-formplugin", new Object[0]) + e);
                listview.refresh();
                return;
            }

        }
    }

    /**
     * 删除提交回调
     *
     * @param messageBoxClosedEvent
     */
    private void deleteConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes deletes, matching the YesNo box shown by deleteOnbrd; No leaves the data and
        // the list untouched.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IListView listview = (IListView) this.getView();
            Object[] pkIds = listview.getSelectedRows().getPrimaryKeyValues();
            DeleteOnbrdShowPage stdOnbrdDelte = new DeleteOnbrdShowPage();
            // The selected keys are converted to Long[] and passed to
            // DeleteOnbrdShowPage.deleAllInfo. Success shows a fixed notification, and failure
            // shows the result's message.
            OperationResult result = stdOnbrdDelte.deleAllInfo(objectToLong(pkIds));
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "InternShipBillListPlugin_50", "hr-heo-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(result.getMessage());
            }
            listview.refresh();
        }
    }

    /**
     * 获取提交生效提示文字
     *
     * @param onbrdObject
     * @return
     */
    private String getEffectWord(DynamicObject onbrdObject) {
        // Builds the text "name (工号 empnumber) 将在 date 正式入职到 org-position/job，用工关系类型为 type，请再次确认！"
        // from the record's fields, with the date formatted as yyyy-MM-dd.
        StringBuilder effectWord = new StringBuilder();
        Date effectDate = onbrdObject.getDate("effectdate");
        // The admin org and the labor-relation type are read with getString without null checks,
        // so both references must be set on the record.
        DynamicObject adminObject = onbrdObject.getDynamicObject("aadminorg");
        DynamicObject positionObject = onbrdObject.getDynamicObject("aposition");
        DynamicObject jobObject = onbrdObject.getDynamicObject("ajob");
        DynamicObject laborrelTypeObject = onbrdObject.getDynamicObject("alaborreltype");
        effectWord = effectWord.append(onbrdObject.getString("name"))
                .append(ResManager.loadKDString("(工号", "InternShipBillListPlugin_51", "hr-heo-formplugin", new Object[0]))
                .append(onbrdObject.getString("empnumber"))
                .append(ResManager.loadKDString(")将在", "InternShipBillListPlugin_52", "hr-heo-formplugin", new Object[0]))
                .append(HRDateTimeUtils.format(effectDate, "yyyy-MM-dd"))
                .append(ResManager.loadKDString("正式入职到", "InternShipBillListPlugin_53", "hr-heo-formplugin", new Object[0]))
                .append(adminObject.getString("name"))
                .append('-')
                .append(positionObject != null ? positionObject.getString("name") : jobObject.getString("name"))
                .append(ResManager.loadKDString("，用工关系类型为", "InternShipBillListPlugin_54", "hr-heo-formplugin", new Object[0]))
                .append(laborrelTypeObject.getString("name"))
                .append(ResManager.loadKDString("，请再次确认！", "InternShipBillListPlugin_55", "hr-heo-formplugin", new Object[0]));
        return effectWord.toString();
    }

    /**
     * 获取导出模板数据
     *
     * @param dynamicObjects
     * @return
     */
    private List<Map<String, Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects, Map<String, IsNotEnum> isFlag, Map<String, Object> reason) {
        // Produces one row map per record, in the same order as the input array, using the string
        // keys that the head lists name as columns.
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        HRBaseServiceHelper intShpHelper = new HRBaseServiceHelper("heo_empintshp");
        List<Long> idList = Arrays.stream(dynamicObjects).map(dy->dy.getLong("id")).collect(Collectors.toList());
        // A single query with an "in" filter loads the heo_empintshp records for all bill ids at
        // once. Each row is later matched to its bill through the person field, which holds the
        // bill id.
        DynamicObjectCollection intShpCollection = intShpHelper.queryOriginalCollection("person,startdate,expectenddate,isagreement",
                new QFilter[]{new QFilter("person","in",idList)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Every map entry below is filled under a fixed key, and the initial capacity of 22
            // leaves room for the fields put into each row.
            Map<String, Object> map = new HashMap<>(22);
            map.put("name", dynamicObject.getString("name"));
            map.put("mobile", dynamicObject.getString("mobile"));
            map.put("email", dynamicObject.getString("email"));
            map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));
            map.put("acompany.name", dynamicObject.getString("acompany.name"));
            map.put("aposition.name", dynamicObject.getString("aposition.name"));
            map.put("ajob.name", dynamicObject.getString("ajob.name"));
            map.put("effectdate", HRDateTimeUtils.format(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
            // Every record id must have an entry in isFlag, or get() returns null and getValue()
            // fails. Each caller guarantees this by putting IS or NOT for every record.
            map.put("isflag", isFlag.get(dynamicObject.getString("id")).getValue());
            // Status codes are turned into display text. An unknown code leaves the enrollstatus
            // key out of the row rather than showing the raw code.
            switch (dynamicObject.getString("enrollstatus")) {
                case "1":
                    map.put("enrollstatus", ResManager.loadKDString("待入职", "InternShipBillListPlugin_56", "hr-heo-formplugin", new Object[0]));
                    break;
                case "2":
                    map.put("enrollstatus", ResManager.loadKDString("已入职", "InternShipBillListPlugin_57", "hr-heo-formplugin", new Object[0]));
                    break;
                case "-1":
                    map.put("enrollstatus", ResManager.loadKDString("终止入职", "InternShipBillListPlugin_32", "hr-heo-formplugin", new Object[0]));
                    break;
                case "-2":
                    map.put("enrollstatus", ResManager.loadKDString("待生效", "InternShipBillListPlugin_58", "hr-heo-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
            // The same applies to auditstatus: codes A to F map to labels, and any other code adds
            // no entry.
            switch (dynamicObject.getString("auditstatus")) {
                case "A":
                    map.put("auditstatus", ResManager.loadKDString("暂存", "InternShipBillListPlugin_59", "hr-heo-formplugin", new Object[0]));
                    break;
                case "B":
                    map.put("auditstatus", ResManager.loadKDString("已提交", "InternShipBillListPlugin_60", "hr-heo-formplugin", new Object[0]));
                    break;
                case "C":
                    map.put("auditstatus", ResManager.loadKDString("审批通过", "InternShipBillListPlugin_61", "hr-heo-formplugin", new Object[0]));
                    break;
                case "D":
                    map.put("auditstatus", ResManager.loadKDString("审批中", "InternShipBillListPlugin_62", "hr-heo-formplugin", new Object[0]));
                    break;
                case "E":
                    map.put("auditstatus", ResManager.loadKDString("审批不通过", "InternShipBillListPlugin_63", "hr-heo-formplugin", new Object[0]));
                    break;
                case "F":
                    map.put("auditstatus", ResManager.loadKDString("已废弃", "InternShipBillListPlugin_64", "hr-heo-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
            long billId = dynamicObject.getLong("id");
            // Each bill scans the whole internship collection for rows whose person equals its id.
            // At least one match must exist, because the first match, get(0), supplies the start
            // date, the expected end date and the agreement flag.
            List<DynamicObject> matIntShp = intShpCollection.stream().filter(dy->dy.getLong("person") == billId).collect(Collectors.toList());
            map.put("intshpstartdate", HRDateTimeUtils.format(matIntShp.get(0).getDate("startdate"), "yyyy-MM-dd"));
            map.put("intshpenddate", HRDateTimeUtils.format(matIntShp.get(0).getDate("expectenddate"), "yyyy-MM-dd"));
            map.put("preenrollstatus.statusname", dynamicObject.getString("preenrollstatus.statusname"));
            // isagreement is turned into the labels 是 or 否 under the upper-case key ISAGREEMENT.
            // Only getSignHeadDataList adds a column for that key.
            boolean isagreement = matIntShp.get(0).getBoolean("isagreement");
            if(isagreement){
                map.put("ISAGREEMENT", ResManager.loadKDString("是", "InternShipBillListPlugin_65", "hr-heo-formplugin", new Object[0]));
            }else{
                map.put("ISAGREEMENT", ResManager.loadKDString("否", "InternShipBillListPlugin_66", "hr-heo-formplugin", new Object[0]));
            }
            // The reason text is copied only when the flag's code is 0. Otherwise an empty string
            // is stored, so allowed rows show a blank reason column.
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
     * 获取终止入职导出模板头部信息
     *
     * @return
     */
    private List<HRExportHeadObject> getBreakUpHeadDataList() {
        // Appends the two terminate-specific columns, whether termination is allowed and why not,
        // after the shared base columns. These read the isflag and reason keys filled by
        // getTemplateExportDataList.
        List<HRExportHeadObject> headdatalist = this.getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可终止", "InternShipBillListPlugin_67", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可终止原因", "InternShipBillListPlugin_68", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * Same two trailing columns, isflag then reason, worded for changing the entry date.
     */
    private List<HRExportHeadObject> getChgEntryHeadDataList() {
        List<HRExportHeadObject> headdatalist = this.getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可更改", "InternShipBillListPlugin_69", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可更改原因", "InternShipBillListPlugin_70", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * Same two trailing columns, worded for confirming onboarding.
     */
    private List<HRExportHeadObject> getEntryHeadDataList() {
        List<HRExportHeadObject> headdatalist = this.getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可确认入职", "InternShipBillListPlugin_71", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可确认入职原因", "InternShipBillListPlugin_72", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * Adds the agreement column before the isflag and reason columns, so the sign page shows
     * whether each person has already signed.
     */
    private List<HRExportHeadObject> getSignHeadDataList() {
        List<HRExportHeadObject> headdatalist = this.getBaseHeadDataList();
        //签订协议
        headdatalist.add(new HRExportHeadObject("ISAGREEMENT", ResManager.loadKDString("签订协议", "InternShipBillListPlugin_12", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可签订协议", "InternShipBillListPlugin_73", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可签订协议原因", "InternShipBillListPlugin_74", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * Same two trailing columns, worded for submit-and-effect.
     */
    private List<HRExportHeadObject> getEffectHeadDataList() {
        List<HRExportHeadObject> headdatalist = this.getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可提交并生效", "InternShipBillListPlugin_75", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可提交并生效原因", "InternShipBillListPlugin_76", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * Same two trailing columns, worded for deletion.
     */
    private List<HRExportHeadObject> getDeleteHeadDataList() {
        List<HRExportHeadObject> headdatalist = this.getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可删除", "InternShipBillListPlugin_77", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可删除原因", "InternShipBillListPlugin_78", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * 获取基础头部信息
     *
     * @return
     */
    private List<HRExportHeadObject> getBaseHeadDataList() {
        // Builds a new, mutable list on each call with 11 columns in a fixed order: name, mobile,
        // email, company, department, position, job, entry date, audit status, internship end date
        // and enrollment status. Callers append their own columns to it. The keys must match those
        // written by getTemplateExportDataList.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "InternShipBillListPlugin_79", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("mobile", ResManager.loadKDString("手机号", "InternShipBillListPlugin_80", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "InternShipBillListPlugin_81", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("acompany.name", ResManager.loadKDString("入职公司", "InternShipBillListPlugin_82", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aadminorg.name", ResManager.loadKDString("入职部门", "InternShipBillListPlugin_83", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aposition.name", ResManager.loadKDString("岗位", "InternShipBillListPlugin_84", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("ajob.name", ResManager.loadKDString("职位", "InternShipBillListPlugin_85", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("入职日期", "InternShipBillListPlugin_86", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("auditstatus", ResManager.loadKDString("审批状态", "InternShipBillListPlugin_87", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("intshpenddate", ResManager.loadKDString("实习结束日期", "InternShipBillListPlugin_88", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("enrollstatus", ResManager.loadKDString("入职状态", "InternShipBillListPlugin_89", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * 对象数组转Long数组
     *
     * @param objects
     * @return
     */
    private Long[] objectToLong(Object[] objects) {
        // Each element is cast to Long, so every selected key must already be a Long, or the cast
        // throws ClassCastException. A null element stays null in the result.
        Long[] ids = new Long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = (Long) objects[i];
        }
        return ids;
    }

}
