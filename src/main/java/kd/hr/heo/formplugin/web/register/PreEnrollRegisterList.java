/*
 * Runs the pre-enrollment registration list: it filters and decorates the list, opens one bill tab
 * per row, and after the remind, terminate, send-invitation, audit-file and delete operations
 * succeed, it sorts the selected rows into eligible and blocked and routes them onward. For a
 * single row the route is usually a yes/no confirm whose callback id is handled in
 * confirmCallBack. For several rows it builds per-row export maps and matching header lists, then
 * opens a confirmation page through ConfirmPageUtil or a dedicated form. The page cache is shared
 * state: keys "pageId" plus an id stop a bill from opening twice until closedCallBack removes
 * them, and "isFirst" marks filter initialisation. Approving one audited row runs validation and
 * then a transaction that numbers the person, advances statuses and creates person-file and
 * contract data.
 */
package kd.hr.heo.formplugin.web.register;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.basedata.PreOeStateServiceHelper;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.file.dataservice.LaborContractServiceHelper;
import kd.hr.heo.business.file.dataservice.PersonFileSyncServiceHelper;
import kd.hr.heo.business.file.dataservice.PreEntryFileDataServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.business.service.DisposeBPState;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.CheckStatusEnum;
import kd.hr.heo.common.checkenum.IsNotEnum;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.constants.PreoebpstateConstants;
import kd.hr.heo.common.exception.HEOValidateException;
import kd.hr.heo.common.util.ConfirmPageUtil;
import kd.hr.heo.common.util.ResultPageUtil;
import kd.hr.heo.formplugin.web.infocollection.SendMessage;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * @Description 预入职登记
 */
public class PreEnrollRegisterList extends HRDataBaseList implements ItemClickListener {
    /**
     * Shared by all instances. Exceptions caught in the termination, invitation, audit,
     * validation, column and hyperlink paths are logged here and not rethrown, so the user sees no
     * error for them.
     */
    private static Log logger = LogFactory.getLog(PreEnrollRegisterList.class);

    /**
     * Operation keys compared with e.getOperateKey() in afterDoOperation and isNeedAuthCheck; the
     * delete key "donothing_delete" is written inline in both places rather than held in a
     * constant.
     */
    private static final String OP_SENDINVITATION = "sendinvitation";
    private static final String OP_AUDITFILE = "auditfile";
    private static final String OP_REMIND = "remind";
    private static final String OP_TERMINATE = "terminate";

    /**
     * 双击列表行打开预入职单据
     * @param evt
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // The base handling runs first, then the focused row's bill is opened. The same steps
        // appear again in billListHyperLinkClick for the name column, so a change to one flow
        // should be mirrored in the other.
        super.listRowDoubleClick(evt);
        IListView listview = (IListView) this.getView();
        // The focused row key is cast to Long and unboxed, so the list's primary key must be a
        // non-null Long or this line throws.
        long enrollId = (Long) listview.getFocusRowPkId();
        BillShowParameter showParameter = new BillShowParameter();
        // A non-empty cache value means a tab for this id was opened from this list and its close
        // callback has not yet removed the key. In that case only a warning confirm is shown, and
        // its callback id "close" has no case in confirmCallBack.
        String getPageId = this.getPageCache().get("pageId" + enrollId);
        if(!StringUtils.isEmpty(getPageId)){
            ConfirmCallBackListener close = new ConfirmCallBackListener("close");
            this.getView().showConfirm(ResManager.loadKDString("该页面已打开，请勿重复点击",
                            "PreEnrollRegisterList_0", "hr-heo-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, close);
            return;
        }

        showParameter.setFormId("heo_onbrdbilledit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("model", "view");
        showParameter.setCustomParam("source", "clkListName");
        showParameter.setPkId(enrollId + "");
        // Only the name is reloaded from the database. A null result means the row no longer
        // exists, so the list is refreshed and no tab is opened for a bill that is gone.
        DynamicObject dynamicObject = PrepareEnrollServiceHelper.getDataById(enrollId, "name");
        if(dynamicObject == null){
            listview.refresh();
            return;
        }
        String caption = dynamicObject.getString("name");
        // The tab caption is the localized prefix followed by the person's name; the plain name is
        // also passed as the "caption" custom parameter for the opened form.
        showParameter.setCaption(ResManager.loadKDString(
                "预入职单据 - ", "PreEnrollRegisterList_1", "hr-heo-formplugin",
                new Object[0]) + caption);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("caption", caption);
        // The callback id "callback_pageid" is what lets closedCallBack clear this row's "pageId"
        // cache entry when the tab closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_pageid"));
        this.getView().returnDataToParent(enrollId);
        this.getView().showForm(showParameter);
        IPageCache cache = this.getPageCache();
        // The key format is "pageId" followed by the numeric id, for example "pageId42" for id 42.
        // closedCallBack must build the same key from the returned data, or the row stays blocked
        // for this list page.
        cache.put("pageId" + enrollId, "opened");

    }


    /**
     * 操作后置
     *
     * @param e 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Dispatch happens only for the five keys accepted by isNeedAuthCheck, and only when the
        // operation returned a non-null, successful result. Failed or other operations leave the
        // list untouched here.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();

        // 提醒登记、发送邀约、终止入职，审核档案（不含批量审核）操作时做权限校验
        if (isNeedAuthCheck(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // The selection is read from the view after the operation has run. The same primary
            // keys are then used to reload full rows, so each handler receives both the raw ids
            // and the loaded DynamicObjects.
            IListView listview = (IListView) this.getView();
            // 批量提醒所选登记人员，批量发送邀约所选人员可以发送的人员，选择所有符合提醒条件的人员
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();

            DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
            // Each branch does its own selection checks and notifications; remind, audit and
            // delete receive the key array, while terminate and invite receive the selection
            // collection itself.
            switch (operateKey) {
                case OP_REMIND:
                    this.sendRemind(selectedRows.getPrimaryKeyValues(), objects);
                    break;
                case OP_TERMINATE:
                    this.breakUp(objects, selectedRows);
                    break;
                case OP_SENDINVITATION:
                    this.sendInvite(objects, selectedRows);
                    break;
                case OP_AUDITFILE:
                        this.auditFile(selectedRows.getPrimaryKeyValues(), objects);
                        break;
                case "donothing_delete":
                    this.deleteOnbrd(selectedRows.getPrimaryKeyValues(), objects);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 判断操作执行后是否需要权限校验
     *
     * @param operateKey 操作
     * @return boolean
     */
     private boolean isNeedAuthCheck(String operateKey) {
         // Returns true exactly for auditfile, remind, sendinvitation, terminate and
         // donothing_delete. A new case added to the switch in afterDoOperation also needs its key
         // here, otherwise that case is never reached.
         if (!OP_AUDITFILE.equals(operateKey) && !OP_REMIND.equals(operateKey) && !OP_SENDINVITATION.equals(operateKey) && !OP_TERMINATE.equals(operateKey) && !"donothing_delete".equals(operateKey)) {
            return false;
        }
        return true;
    }

//    执行审核档案操作
    public void auditFile(Object[] objects, DynamicObject[] dynamicObjects){
        // An empty selection, or one larger than PreoebpstateConstants.MAX_SIZE, only shows a
        // notification and stops before any row is classified.
        if (objects.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择要审核档案的人员！",
                    "PreEnrollRegisterList_2", "hr-heo-formplugin", new Object[0]));
            return;
        } else if(objects.length > PreoebpstateConstants.MAX_SIZE){
            this.getView().showErrorNotification(ResManager.loadKDString("一次最多选择1000人审核档案！",
                    "PreEnrollRegisterList_3", "hr-heo-formplugin", new Object[0]));
            return;
        }
        Integer fitPerson = 0;  //可审核数量
        Integer noFitPerson = 0;    //不可审核数量

        HashMap<String, IsNotEnum> isAudit = new HashMap<>();    //是否可审核
        HashMap<String, Object> isAuditReason = new HashMap<>();   // 不可审核原因
        // A row is auditable only when enrollstatus is "1". Every other row counts as not
        // auditable and gets the shared reason text, keyed by the id string so that
        // getTemplateExportDataList can look it up. Example: rows with statuses "1", "2" and "-1"
        // give fitPerson 1 and noFitPerson 2.
        for (DynamicObject dynamicObject:dynamicObjects){
            // 待入职可以审核
            if(dynamicObject.getString("enrollstatus").equals("1")){
                fitPerson = fitPerson + 1;
                isAudit.put(dynamicObject.getString("id"), IsNotEnum.IS);
            } else{
                noFitPerson = noFitPerson + 1;
                isAudit.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                isAuditReason.put(dynamicObject.getString("id"), ResManager.loadKDString("已选人员当前没有可以审核的档案！",
                        "PreEnrollRegisterList_4", "hr-heo-formplugin", new Object[0]));
            }
        }
        if(fitPerson>0){
            // A single auditable row goes through a yes/no confirm. Its callback id "auditOnbrd"
            // makes confirmCallBack call auditFileInfo with the first selected key.
            if(objects.length <= 1){
                String message;
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "auditOnbrd", this);
                message = MessageFormat.format(ResManager.loadKDString(
                        "你已选择{0}人执行审核，是否确认？", "PreEnrollRegisterList_72",
                        "hr-heo-formplugin", new Object[0]), String.valueOf(objects.length));
                this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else{
                // For several rows, the shared confirmation page receives the total, auditable and
                // non-auditable counts as strings, the per-row export data, the headers, the
                // handler class and method names as text, and the isAudit map.
                List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isAudit, isAuditReason);
                List<HRExportHeadObject> headDataList = getAuditHeadDataList();
                FormShowParameter formShowParameter= ConfirmPageUtil.getConfirmPage(String.valueOf(objects.length),
                        String.valueOf(fitPerson),
                        String.valueOf(noFitPerson),
                        ResManager.loadKDString("人","PreEnrollRegisterList_5", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("审核预入职档案", "PreEnrollRegisterList_6","hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("操作审核", "PreEnrollRegisterList_7","hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("批量审核档案", "PreEnrollRegisterList_8","hr-heo-formplugin", new Object[0]),
                        exportDataList,
                        headDataList,
                        "kd.hr.heo.formplugin.web.file.AuditFileShowPage",
                        "showAuditFilePage",
                        isAudit);
                formShowParameter.setCaption(ResManager.loadKDString("批量审核档案确认", "PreEnrollRegisterList_9","hr-heo-formplugin", new Object[0]));
                // The close action id "heo_onbrdbill" has no dedicated branch in closedCallBack,
                // which still refreshes the list when the page closes.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));
                this.getView().showForm(formShowParameter);
            }
        } else{
            // Reached whenever no selected row is auditable, including a single non-auditable row,
            // so no confirm or page is opened.
            this.getView().showErrorNotification(ResManager.loadKDString("已选人员当前没有可以审核的档案！",
                    "PreEnrollRegisterList_4", "hr-heo-formplugin", new Object[0]));
        }
    }
    /**
     * 执行终止入职操作
     */
    public void breakUp(DynamicObject[] objects,ListSelectedRowCollection selectedRows) {
        // flag becomes true as soon as any row is not terminable, and message keeps the reason of
        // the last such row. For a single selection these two decide between opening the form and
        // showing that reason.
        Boolean flag = false;//标识是否执行信息弹框
        String message = "";//信息弹框展示信息
        // 不可终止人员总数
        int nofitperson = 0;
        // 可终止入职的ListSelectedRowCollection
        ListSelectedRowCollection fitSelects = (ListSelectedRowCollection)selectedRows.clone();
        // Both maps are keyed by the row id string and feed getTemplateExportDataList; every row
        // gets a flag, but only blocked rows get a reason.
        HashMap<String, IsNotEnum> isBreakUp = new HashMap<>();    //是否可终止
        HashMap<String, Object> isBreakUpReason = new HashMap<>();   // 不可终止原因


        // Rows with enrollstatus "-1" or "2" block termination, each with its own reason text; any
        // other value is terminable. Blocked rows are removed from the cloned fitSelects by id, so
        // it ends up holding only terminable selections. Example: statuses "1", "-1" and "2" leave
        // one row in fitSelects and nofitperson at 2.
        for (DynamicObject dynamicObject : objects) {
            boolean isEnd = HRStringUtils.equals(dynamicObject.getString("enrollstatus"),"-1");
            boolean isFreeze = HRStringUtils.equals(dynamicObject.getString("enrollstatus"),"2");
            if (isEnd || isFreeze) {
                message = isEnd ? (ResManager.loadKDString("已选人员入职流程已终止，不可重复终止！",
                        "PreEnrollRegisterList_10", "hr-heo-formplugin", new Object[0])) : (ResManager.loadKDString("已选人员入职流程已完成，不可终止！",
                        "PreEnrollRegisterList_11", "hr-heo-formplugin", new Object[0]));
                flag = true;
                nofitperson = nofitperson + 1;
                // 去掉不可终止的登记数据
                fitSelects.remove(new ListSelectedRow(dynamicObject.get("id")));
                isBreakUp.put(dynamicObject.getString("id"),IsNotEnum.NOT);
                isBreakUpReason.put(dynamicObject.getString("id"), message);
            }else{
                isBreakUp.put(dynamicObject.getString("id"),IsNotEnum.IS);

            }
        }
        // The try block covers the IOException that HRJSONUtils.toString declares. It is only
        // logged, so a serialization failure ends the operation silently for the user.
        try{
            //判断是否选择登记人员
            if (selectedRows.size() <= 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择需要终止入职的人员！", "PreEnrollRegisterList_12",
                                "hr-heo-formplugin", new Object[0]));
                return;
            }
            //只选择一个登记人员时，判断该人员登记状态并弹框提示。首先判断终止状态
            if (selectedRows.size() == 1) {
                if(!flag){ // 判断终止入职
                    // A single terminable row opens the heo_breakuponbrd form as a modal in the
                    // "_submaintab_" target. All selected ids go to it as a JSON string in
                    // "selectedRowIds".
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.getOpenStyle()
                            .setTargetKey("_submaintab_");
                    formShowParameter.setFormId("heo_breakuponbrd");
                    formShowParameter.setCustomParam("selectedRowIds",HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));
                    this.getView().showForm(formShowParameter);
                    return;
                }else {
                    this.getView().showErrorNotification(message);
                    return;
                }
            }
            //多选情况下
            if(nofitperson !=selectedRows.size()){
                String allPerson = HRJSONUtils.toString(selectedRows.size());
                String fitPerson = HRJSONUtils.toString(selectedRows.size()-nofitperson);
                String noFitPerson = HRJSONUtils.toString(nofitperson);
                //调用方法生成数据
                List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects,isBreakUp, isBreakUpReason);
                List<HRExportHeadObject> headDataList = getBreakUpHeadDataList();
                // Unlike the audit, delete and remind pages, this call passes the form id
                // heo_breakuponbrd, a null method name and the string "heo_onbrdbill" in place of
                // a handler class, method and flag map.
                FormShowParameter formShowParameter= ConfirmPageUtil.getConfirmPage(allPerson,
                        fitPerson,
                        noFitPerson,
                        ResManager.loadKDString("人","PreEnrollRegisterList_5", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("终止入职", "PreEnrollRegisterList_13","hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("操作终止", "PreEnrollRegisterList_14","hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("终止入职excel详情", "PreEnrollRegisterList_15","hr-heo-formplugin", new Object[0]),
                        exportDataList,
                        headDataList,
                        "heo_breakuponbrd",
                        null,
                        "heo_onbrdbill"
                );
                formShowParameter.setCaption(ResManager.loadKDString("终止入职确认", "PreEnrollRegisterList_16","hr-heo-formplugin", new Object[0]));
                // Only the terminable ids from fitSelects are handed to the page, so blocked rows
                // never reach the termination form.
                formShowParameter.setCustomParam("selectedRowIds",HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));
                this.getView().showForm(formShowParameter);
                return;
            }else {
                this.getView().showErrorNotification(message);
                return;
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    //    执行删除操作
    private void deleteOnbrd(Object[] objects, DynamicObject[] dynamicObjects) {
        // An empty selection shows a notification and stops before any row is classified.
        if (objects.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要删除的人员！",
                    "PreEnrollRegisterList_17", "hr-heo-formplugin", new Object[0]));
            return;
        }
        Integer fitPerson = 0;
        Integer noFitPerson = 0;
        HashMap<String, IsNotEnum> isDelete = new HashMap<>();    //是否可删除
        HashMap<String, Object> isDeleteReason = new HashMap<>();   // 不可删除原因
        // A row is deletable only when its tracking status id is "1030" and its enrollstatus is
        // "1"; both must hold. Example: status "1030" with enrollstatus "-1" is rejected with the
        // same reason as any other mismatch.
        for (DynamicObject dynamicObject:dynamicObjects){
            if(dynamicObject.getString("preenrollstatus.preenrollstatusid").equals("1030")&&dynamicObject.getString("enrollstatus").equals("1")){
                fitPerson = fitPerson + 1;
                isDelete.put(dynamicObject.getString("id"),IsNotEnum.IS);
            } else{
                noFitPerson = noFitPerson + 1;
                isDelete.put(dynamicObject.getString("id"),IsNotEnum.NOT);
                isDeleteReason.put(dynamicObject.getString("id"),ResManager.loadKDString("只有待入职且待邀约的预入职人员数据才能被直接删除！",
                        "PreEnrollRegisterList_18", "hr-heo-formplugin", new Object[0]));
            }
        }
        if(fitPerson > 0){
            // One row gets a yes/no confirm of type Delete. Answering Yes reaches the
            // "deleteOnbrd" case of confirmCallBack, which deletes that single id directly.
            if(objects.length <= 1){
                String message;
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "deleteOnbrd", this);
                message = MessageFormat.format(
                        ResManager.loadKDString("你已选择{0}人执行删除，是否确认？",
                                "PreEnrollRegisterList_73", "hr-heo-formplugin",
                                new Object[0]), String.valueOf(objects.length));
                this.getView().showConfirm(message,
                        MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
            } else{
                // Several rows open the shared confirmation page with the delete headers, and pass
                // DeleteOnbrdShowPage and showDeleteNotarizePage as the handler names together
                // with the isDelete map.
                List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isDelete, isDeleteReason);
                List<HRExportHeadObject> headDataList = getDeleteHeadDataList();
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(String.valueOf(objects.length),
                        String.valueOf(fitPerson),
                        String.valueOf(noFitPerson),
                        ResManager.loadKDString("人","PreEnrollRegisterList_5", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("执行删除", "PreEnrollRegisterList_19","hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("操作删除", "PreEnrollRegisterList_20","hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("删除确认数据", "PreEnrollRegisterList_21","hr-heo-formplugin", new Object[0]),
                        exportDataList,
                        headDataList,
                        "kd.hr.heo.formplugin.web.register.DeleteOnbrdShowPage",
                        "showDeleteNotarizePage",
                        isDelete);
                formShowParameter.setCaption(ResManager.loadKDString("删除确认", "PreEnrollRegisterList_22","hr-heo-formplugin", new Object[0]));
                this.getView().showForm(formShowParameter);
            }
        } else{
            this.getView().showErrorNotification(ResManager.loadKDString("只有待入职且待邀约的预入职人员数据才能被直接删除！",
                    "PreEnrollRegisterList_18", "hr-heo-formplugin", new Object[0]));
        }
    }


    // 获取数据信息
    private List<Map<String, Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects,
                                                               HashMap<String, IsNotEnum> isFlag,
                                                               HashMap<String, Object> reason) {
        // Builds one map per row, in the order of dynamicObjects. The keys match the field names
        // in getBaseHeadDataList plus isflag and reason, so the header builders and this method
        // must change together.
        List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", dynamicObject.getString("name"));
            map.put("mobile", dynamicObject.getString("mobile"));
            map.put("email", dynamicObject.getString("email"));
            map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));
            map.put("aposition.name", dynamicObject.getString("aposition.name"));
            map.put("ajob.name", dynamicObject.getString("ajob.name"));
            // The effect date is reduced to day precision with the pattern yyyy-MM-dd, dropping
            // any time part.
            map.put("effectdate", HRDateTimeUtils.format(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
            // isFlag must contain every row's id string: a missing id makes get return null here.
            // The flag's value, not its code, becomes the isflag cell.
            map.put("isflag", isFlag.get(dynamicObject.getString("id")).getValue());
            // Status text is localized only for "1", "2" and "-1"; any other value leaves the
            // enrollstatus key absent from the map.
            switch (dynamicObject.getString("enrollstatus")) {
                case "1":
                    map.put("enrollstatus", ResManager.loadKDString("待入职", "PreEnrollRegisterList_23",
                            "hr-heo-formplugin", new Object[0]));
                    break;
                case "2":
                    map.put("enrollstatus", ResManager.loadKDString("已入职", "PreEnrollRegisterList_24",
                            "hr-heo-formplugin", new Object[0]));
                    break;
                case "-1":
                    map.put("enrollstatus", ResManager.loadKDString("终止入职", "PreEnrollRegisterList_13",
                            "hr-heo-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
            map.put("preenrollstatus.statusname", dynamicObject.getString("preenrollstatus.statusname"));
            // A flag code of 0 takes the text from the reason map. Any other code writes an empty
            // string, so eligible rows get a blank reason cell rather than none.
            if (isFlag.get(dynamicObject.getString("id")).getCode() == 0){
                map.put("reason", reason.get(dynamicObject.getString("id")));
            }else{
                map.put("reason", "");
            }
            exportdatalist.add(map);
        }
        return exportdatalist;
    }
//    获取终止入职字段名信息
    private List<HRExportHeadObject> getBreakUpHeadDataList() {
        // Appends two operation-specific headers, isflag and reason, after the nine base headers.
        // The getter builders below differ only in these two captions.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可终止", "PreEnrollRegisterList_25",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可终止原因", "PreEnrollRegisterList_26",
                "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    private List<HRExportHeadObject> getSendInviteHeadDataList() {
        // Same layout as getBreakUpHeadDataList with invitation captions; sendInvite serializes
        // this list to JSON instead of passing the objects.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可邀约", "PreEnrollRegisterList_27",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可邀约原因", "PreEnrollRegisterList_28",
                "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    private List<HRExportHeadObject> getRemindHeadDataList(){
        // Used only by multipleRemind, for both multi-row remind branches.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可提醒", "PreEnrollRegisterList_29",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可提醒原因", "PreEnrollRegisterList_30",
                "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }
//  获取字段名
    private List<HRExportHeadObject> getAuditHeadDataList() {
        // Used only by the multi-row branch of auditFile.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可审核", "PreEnrollRegisterList_31",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可审核原因", "PreEnrollRegisterList_32",
                "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }
//    获取字段名
    private List<HRExportHeadObject> getDeleteHeadDataList(){
        // Used only by the multi-row branch of deleteOnbrd.
        List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
        headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可删除", "PreEnrollRegisterList_33",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可删除原因", "PreEnrollRegisterList_34",
                "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }
//    列表展示字段
    private List<HRExportHeadObject> getBaseHeadDataList(){
        // Each call returns a fresh mutable list, so callers can append their own headers without
        // affecting one another. The keys here must match those written by
        // getTemplateExportDataList.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "PreEnrollRegisterList_35",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("mobile", ResManager.loadKDString("手机号", "PreEnrollRegisterList_36",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "PreEnrollRegisterList_37",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aadminorg.name", ResManager.loadKDString("预入职部门", "PreEnrollRegisterList_38",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aposition.name", ResManager.loadKDString("预入职岗位", "PreEnrollRegisterList_39",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("ajob.name", ResManager.loadKDString("预入职职位", "PreEnrollRegisterList_40",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期", "PreEnrollRegisterList_41",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("enrollstatus", ResManager.loadKDString("入职状态", "PreEnrollRegisterList_42",
                "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("preenrollstatus.statusname", ResManager.loadKDString("预入职跟踪状态", "PreEnrollRegisterList_43",
                "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * 执行提醒登记操作的校验与确认
     */
	private void sendRemind(Object[] objects,DynamicObject[] dynamicObjects) {
        // An empty selection, or one larger than PreoebpstateConstants.MAX_SIZE, only shows a
        // notification and stops.
        if (objects.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要提醒登记的人员！",
                    "PreEnrollRegisterList_44", "hr-heo-formplugin", new Object[0]));
            return;
        } else if (objects.length > PreoebpstateConstants.MAX_SIZE) {
            this.getView().showErrorNotification(ResManager.loadKDString("一次最多选择1000人提醒登记！",
                    "PreEnrollRegisterList_45", "hr-heo-formplugin", new Object[0]));
            return;
        }


        Integer fitPerson = 0;  //可提醒数量
        Integer noFitPerson = 0;    //不可提醒数量
        Integer noOneDay = 0;   // 24小时内已提醒过的人数

        HashMap<String, IsNotEnum> isRemind = new HashMap<>();    //是否可提醒
        HashMap<String, Object> isRemindReason = new HashMap<>();   // 不可提醒原因

        boolean checkIsOneDay;
        //待入职且跟踪状态为1040的数据可以提醒登记
        for (DynamicObject dynamicObject:dynamicObjects){
            // A row is eligible only with tracking status id "1040" and enrollstatus "1".
            // EnrollBillInfoUtil.checkIsOneDay on its remindDate then decides whether the last
            // reminder was too recent; such rows count in both noOneDay and noFitPerson.
            if(dynamicObject.getString("preenrollstatus.preenrollstatusid").equals("1040") && dynamicObject.getString("enrollstatus").equals("1")){
                checkIsOneDay = EnrollBillInfoUtil.checkIsOneDay(dynamicObject.getDate("remindDate"));
                if(checkIsOneDay){
                    noOneDay = noOneDay + 1;
                    noFitPerson = noFitPerson + 1;
                    isRemind.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isRemindReason.put(dynamicObject.getString("id"), ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！",
                            "PreEnrollRegisterList_46", "hr-heo-formplugin", new Object[0]));
                }else{
                    fitPerson = fitPerson + 1;
                    isRemind.put(dynamicObject.getString("id"), IsNotEnum.IS);
                }
            } else{
                noFitPerson = noFitPerson + 1;
                isRemind.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                isRemindReason.put(dynamicObject.getString("id"), ResManager.loadKDString("已选人员当前暂不需要提醒！",
                        "PreEnrollRegisterList_47", "hr-heo-formplugin", new Object[0]));
            }
        }
        // A single eligible row gets a yes/no confirm with callback id "remind", which
        // confirmCallBack turns into a call to sendTSPRemind.
        if(fitPerson > 0 && objects.length <= 1){ //如果选中可提醒的人数大于0且选中一个人提醒
            if(noOneDay == 1){
                this.getView().showErrorNotification(ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！",
                        "PreEnrollRegisterList_46", "hr-heo-formplugin", new Object[0]));
            } else{
                String message;
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "remind", this);
                message = MessageFormat.format(
                        ResManager.loadKDString("你已选择{0}人提醒登记，是否确认？",
                                "PreEnrollRegisterList_74", "hr-heo-formplugin",
                                new Object[0]), String.valueOf(objects.length));
                this.getView().showConfirm(message,
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        } else if(fitPerson > 0 && objects.length > 1){ // 选人多个情况
            if(noOneDay == dynamicObjects.length){
                this.getView().showErrorNotification(ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！",
                        "PreEnrollRegisterList_46", "hr-heo-formplugin", new Object[0]));
            } else{
                multipleRemind(dynamicObjects, objects, fitPerson, noFitPerson, isRemind, isRemindReason);
            }
        } else if(fitPerson <= 0){
            // The Integer counts are compared with equals, which compares values, so the result
            // does not depend on boxing-cache identity for larger counts.
            if(noFitPerson.equals(noOneDay)){
                this.getView().showErrorNotification(ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！",
                        "PreEnrollRegisterList_46", "hr-heo-formplugin", new Object[0]));
            } else{
                if(noFitPerson.intValue() == 1){
                    this.getView().showErrorNotification(ResManager.loadKDString("已选人员当前暂不需要提醒！",
                            "PreEnrollRegisterList_47", "hr-heo-formplugin", new Object[0]));
                } else{
                    multipleRemind(dynamicObjects, objects, fitPerson, noFitPerson, isRemind, isRemindReason);
                }
            }
        }
    }


    /**
     * Shared by both multi-row branches of sendRemind. It opens the confirmation page naming
     * SendRemindShowPage and allSendRemind and registers the "heo_onbrdbill" close callback, so
     * the list refreshes afterwards.
     */
    private void multipleRemind(DynamicObject[] dynamicObjects, Object[] objects, Integer fitPerson,
                                Integer noFitPerson, HashMap<String, IsNotEnum> isRemind, HashMap<String, Object> isRemindReason) {
        List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects,isRemind, isRemindReason);
        List<HRExportHeadObject> headDataList = getRemindHeadDataList();
        FormShowParameter formShowParameter= ConfirmPageUtil.getConfirmPage(String.valueOf(objects.length),
                String.valueOf(fitPerson),
                String.valueOf(noFitPerson),
                ResManager.loadKDString("人","PreEnrollRegisterList_5", "hr-heo-formplugin", new Object[0]),
                ResManager.loadKDString("发送登记提醒", "PreEnrollRegisterList_48","hr-heo-formplugin", new Object[0]),
                ResManager.loadKDString("发送提醒", "PreEnrollRegisterList_49","hr-heo-formplugin", new Object[0]),
                ResManager.loadKDString("批量提醒登记", "PreEnrollRegisterList_50","hr-heo-formplugin", new Object[0]),
                exportDataList,
                headDataList,
                "kd.hr.heo.formplugin.web.register.SendRemindShowPage",
                "allSendRemind",
                isRemind);
        formShowParameter.setCaption(ResManager.loadKDString("发送登记提醒确认", "PreEnrollRegisterList_51","hr-heo-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 执行提醒登记操作
     *
     */
    private void sendTSPRemind(Object[] objects) {
        // Reloads the rows for the confirmed ids. Only the first id and first row are used below,
        // which matches the single-row confirm that leads here.
        DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(objects);
        // The result map is keyed by each id's string form. The value "success" marks a sent
        // reminder, and any other value is shown as the error text.
        Map<String,String> result = SendMessage.sendShortMassageRemind(objects);
        if (StringUtils.equals(result.get(objects[0].toString()), "success")) {
            // The new remindDate is the value checkIsOneDay reads on the next sendRemind; the row
            // is handed to PreEnrollServiceHelper.updateIsoverdue after it is set.
            dynamicObjects[0].set("remindDate", new Date());
            PreEnrollServiceHelper.updateIsoverdue(dynamicObjects[0]);
            getView().showSuccessNotification(ResManager.loadKDString("登记提醒成功！",
                    "PreEnrollRegisterList_52", "hr-heo-formplugin", new Object[0]));
        } else {
            getView().showErrorNotification(result.get(objects[0].toString()));
        }
        // The footprint record with code "1100" is saved whether the send succeeded or not.
        FootPrintRecodeServiceHelper.saveBPRecord(objects,"1100","1");
    }




    /**
     * Classifies rows for the invitation. Rows with enrollstatus "1" are all sendable: tracking
     * status 1030 means a first invitation, and any other status means a repeat. Rows with "-1"
     * are not sendable. Rows in any other status are left out of every list and count, and the map
     * flags them as not sendable.
     */
    private void sendInvite(DynamicObject[] objects,ListSelectedRowCollection selectedRows) {
  		// Every exception is caught and only its message is logged, so a failure in JSON
  		// serialization or form setup leaves the user with no notification.
  		try{
  			//获取选中人员
			if (selectedRows.size() <= 0) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择需要发送入职登记邀约的人员！", "PreEnrollRegisterList_53",
								"hr-heo-formplugin", new Object[0]));
				return;
			}
			// The upper bound is PreoebpstateConstants.MAX_SIZE, checked against the selection
			// size before any row is classified.
			if (selectedRows.size() > PreoebpstateConstants.MAX_SIZE) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("一次最多选择1000人发送邀约！", "PreEnrollRegisterList_54", "hr-heo-formplugin",
								new Object[0]));
				return;
			}
			// The two id lists separate first invitations from repeats; both go to the
			// confirmation form, while incongruentCount only counts terminated rows.
			List<Long> coincidentIds = new ArrayList<>();// 待邀约
			List<Long> repeatingIds = new ArrayList<>();// 重复邀约
			int incongruentCount = 0; // 不可发送邀约的登记人数
			HashMap<String, IsNotEnum> isSend = new HashMap<>();    //是否可邀约
	        HashMap<String, Object> isSendReason = new HashMap<>();   // 不可邀约原因
			for (DynamicObject dynamicObject:objects) {
                if(dynamicObject.getString("enrollstatus").equals("1")){//判断入职状态
                    //判断预入职跟踪状态
                    switch (dynamicObject.getString("preenrollstatus.preenrollstatusid")) {
                        case "1030"://待邀约
                            coincidentIds.add(dynamicObject.getLong("id"));
                            isSend.put(dynamicObject.getString("id"), IsNotEnum.IS);
                            break;
                        default:
                            repeatingIds.add(dynamicObject.getLong("id"));// 重复邀约
                            isSend.put(dynamicObject.getString("id"), IsNotEnum.IS);
                            break;
                    }
                } else if(dynamicObject.getString("enrollstatus").equals("-1")){//判断终止入职
                    incongruentCount = incongruentCount + 1;
                    isSend.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                    isSendReason.put(dynamicObject.getString("id"), ResManager.loadKDString("不可对入职流程已经终止的人员发送邀约！",
                            "PreEnrollRegisterList_55","hr-heo-formplugin", new Object[0]));
                    // With one row, a terminated status ends the method at once with an error
                    // notification.
                    if (objects.length <= 1){
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "不可对入职流程已经终止的人员发送邀约！",
                                "PreEnrollRegisterList_55","hr-heo-formplugin", new Object[0]));
                        return;
                    } else{
                        // With several rows, the error replaces the page only when every row is
                        // terminated. The count can only reach objects.length at the last row, so
                        // that row's name fills {0}. Example: three terminated rows show the last
                        // name together with 3.
                        if (incongruentCount == objects.length){
                            String moreMessage = MessageFormat.format(
                                    ResManager.loadKDString("{0}等{1}人入职流程已终止，不可发送邀约！", "PreEnrollRegisterList_75",
                                            "hr-heo-formplugin", new Object[0]),
                                    dynamicObject.getString("name"),
                                    String.valueOf(objects.length));
                            this.getView().showErrorNotification(moreMessage);
                            return;
                        }
                    }
                } else {
                    isSend.put(dynamicObject.getString("id"), IsNotEnum.NOT);
                }
            }
            // The single-row branch picks the target by list membership: a first invitation opens
            // heo_sendcollinvite directly in a new tab.
            if (objects.length <= 1){
                // 待邀约
                if (coincidentIds.size() > 0) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("heo_sendcollinvite");
                    showParameter.setCustomParam("selectedRowIds",
                            HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "heo_sendcollinvite"));
                    this.getView().showForm(showParameter);
                } else {// 重复邀约
                    // Reached for a single row that is not in coincidentIds, since a terminated
                    // row has already returned. After Yes, confirmCallBack opens
                    // heo_sendcollinvite with all selected ids as repeatingIds.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("sendregister",
                            this);
                    this.getView().showConfirm(ResManager.loadKDString("已对该人员发送过登记邀约，是否重新发送?",
                            "PreEnrollRegisterList_56", "hr-heo-formplugin",
                            new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            confirmCallBacks);

                }
            }else{
                // Several rows open the modal heo_sendconfirm form; the export rows include every
                // loaded row, with the not-sendable ones flagged through isSend.
                List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects,
                        isSend,
                        isSendReason);
                List<HRExportHeadObject> headDataList = getSendInviteHeadDataList();
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_sendconfirm");
                showParameter.setCustomParam("selectedRowIds",
                        HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                showParameter.setCustomParam("selectedRowIds",
                        HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                showParameter.setCustomParam("selectedRowIds",
                        HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The receiving form gets the ids split into first and repeat invitations, plus
                // the count of terminated rows, all as custom parameters.
                showParameter.setCustomParam("coincidentIds", HRJSONUtils.toString(coincidentIds));
                showParameter.setCustomParam("repeatingIds", HRJSONUtils.toString(repeatingIds));
                showParameter.setCustomParam("incongruentCount", incongruentCount);
                showParameter.setCustomParam("excelname", ResManager.loadKDString("发送邀约确认",
                        "PreEnrollRegisterList_57", "hr-heo-formplugin",
                        new Object[0]));
                // exportdatalist is passed as the list itself, while headdatalist is serialized to
                // JSON.
                showParameter.setCustomParam("exportdatalist", exportDataList);
                showParameter.setCustomParam("headdatalist", HRJSONUtils.toString(headDataList));
                // The close action id "heo_sendconfirm" has no dedicated branch in closedCallBack,
                // which still refreshes the list.
                showParameter.setCloseCallBack(new CloseCallBack(this, "heo_sendconfirm"));
                this.getView().showForm(showParameter);
            }
        }catch (Exception e){
            logger.error(e.getMessage());
        }
	}

    /**
     * 监听页面确认框关闭事件
     *
     * @param messageBoxClosedEvent 事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each case rereads the current list selection. The single-row cases use only the first
        // primary key, so they rely on the selection being the one that produced the confirm.
        super.confirmCallBack(messageBoxClosedEvent);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "sendregister":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("heo_sendcollinvite");
                    try {
                        // On a repeat invitation every selected id goes into repeatingIds; a
                        // serialization failure is logged and the form still opens without that
                        // parameter.
                        showParameter.setCustomParam("repeatingIds",
                                HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
                    } catch (IOException e) {
                        logger.error(e);
                    }
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "heo_sendcollinvite"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "deleteOnbrd":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // Deletion goes through DeleteOnbrdShowPage.deleAllInfo with a one-element
                    // Long array. The key is cast to Long, and the list is refreshed whether
                    // deletion succeeded or not.
                    DeleteOnbrdShowPage deletePage = new DeleteOnbrdShowPage();
                    Long[] id = new Long[1];
                    id[0] = (Long) selectedRows.getPrimaryKeyValues()[0];
                    OperationResult result = deletePage.deleAllInfo(id);
                    if (result.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！",
                                "PreEnrollRegisterList_58", "hr-heo-formplugin",
                                new Object[0]));
                    } else {
                        this.getView().showErrorNotification(result.getMessage());
                    }
                    listview.refresh();
                }
                break;
            case "auditOnbrd":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    Object[] objects = selectedRows.getPrimaryKeyValues();
                    // The key becomes a String because auditFileInfo takes the id as text and
                    // parses it back to Long where needed.
                    auditFileInfo(String.valueOf(objects[0]));
                }
                break;
            case "remind":  //发送提醒
                if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                    Object[] objects = selectedRows.getPrimaryKeyValues();
                    // Passes all selected keys, but sendTSPRemind uses only the first one.
                    sendTSPRemind(objects);
                }
                break;
            default:
                break;
        }
    }
//    点击确定审核后执行的操作
    private void auditFileInfo(String onbrdId) {
        // The footprint record "1090" is saved before validation, so it is written even when the
        // audit fails or validation returns nothing.
        Object[] objects = new Object[1];
        objects[0] = onbrdId;
        FootPrintRecodeServiceHelper.saveBPRecord(objects, "1090", "1");
        //检验档案信息是否符合规则
        Map<String, Map<String, Object>> handleCheckResult = checkDataByPageKey("heo_reoebpFile", Long.valueOf(onbrdId));
        //检验结果不为空时，根据结果判断审核是否通过
        if (handleCheckResult != null && handleCheckResult.size() != 0) {
            // pageCheckResult returns true when any check failed, so this is the rejection branch:
            // the TSP status becomes ToBReSubmitted and the result page offers only a
            // re-invitation action.
            if (pageCheckResult(handleCheckResult)){
                //修改tsp状态为“ToBReSubmitted”
                PreEnrollServiceHelper.updateTSPStatus(onbrdId, "ToBReSubmitted");
                // 资料不符合规则
                LinkedHashMap<String, Map<String, Object>> nextOpMap = new LinkedHashMap<>();
                // 重新邀约
                Map<String, Object> hashMap = ResultPageUtil.packingOp("kd.hr.heo.formplugin.web.file.AuditFileShowPage", "showFailInvitePage", Long.valueOf(onbrdId));
                nextOpMap.put(ResManager.loadKDString("重新邀约",
                        "PreEnrollRegisterList_59", "hr-heo-formplugin",
                        new Object[0]), hashMap);
                FormShowParameter formShowParameter = ResultPageUtil.getSingleResultPage(Boolean.FALSE, ResManager.loadKDString("审核不通过！",
                        "PreEnrollRegisterList_60", "hr-heo-formplugin",
                        new Object[0]), ResManager.loadKDString("该预入职人员还有未检测通过的信息",
                        "PreEnrollRegisterList_61", "hr-heo-formplugin",
                        new Object[0]), ResManager.loadKDString("请返回修改，或者",
                        "PreEnrollRegisterList_62", "hr-heo-formplugin",
                        new Object[0]), nextOpMap);

                formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_reoebpFile"));
                formShowParameter.setCaption(ResManager.loadKDString("审核结果",
                        "PreEnrollRegisterList_63", "hr-heo-formplugin",
                        new Object[0]));
                this.getView().showForm(formShowParameter);
            } else{
                //修改tsp状态为“Approved”
                TXHandle txHandle = TX.required();
                // All approval writes run inside the transaction opened by TX.required(). Any
                // exception is logged, the transaction is marked for rollback and no result page
                // appears; the handle is closed in finally in every case.
                try{
                    Long onbrdIdL = Long.valueOf(onbrdId);

                    DynamicObject enrollInfo = EnrollPersonInfoServiceHelper.getEnrollInfo(onbrdIdL);
                    // The employee number comes from the coding rule and is written before the
                    // tracking status changes to "1060". The person file and contract bill are
                    // created after that status update, and the TSP status becomes Approved last.
                    String empNumber = getEmpNumber(onbrdIdL, enrollInfo);
                    EnrollPersonInfoServiceHelper.updateInfo(onbrdIdL, "empnumber", empNumber);
                    FootPrintRecodeServiceHelper.saveBPRecord(objects, "1060", "1");
                    // 更新预入职跟踪状态
                    PreEnrollServiceHelper.updatePreEnrollStatus(onbrdId, "1060");
                    // 新建员工信息
                    PersonFileSyncServiceHelper.saveOrUpdatePreenrollToPersonFile(onbrdIdL);
                    // 新建员工劳动合同单据数据到列表
                    LaborContractServiceHelper.newContractBill(onbrdIdL);

                    PreEnrollServiceHelper.updateTSPStatus(onbrdId,"Approved");
                    // The user id string is parsed to Long for the log entry; a non-numeric value
                    // would throw here and roll the transaction back.
                    String userId = RequestContext.get().getUserId();
                    // 审核档案保存
                    PreOEOPLogServiceHelper.savePerOEOLog("2", "", onbrdIdL, Long.valueOf(userId));
                    // 发送入职协作
                    LinkedHashMap<String, Map<String, Object>> nextOpMap = new LinkedHashMap<>();
                    // The success page offers two follow-up actions, each packed with
                    // AuditFileShowPage, a method name and the row id.
                    Map<String, Object> hashMap1 = ResultPageUtil.packingOp("kd.hr.heo.formplugin.web.file.AuditFileShowPage", "showSuccessCollabPage", onbrdIdL);
                    nextOpMap.put(ResManager.loadKDString("发送入职协作",
                            "PreEnrollRegisterList_64", "hr-heo-formplugin",
                            new Object[0]), hashMap1);
                    // 办理入职
                    Map<String, Object> hashMap2 = ResultPageUtil.packingOp("kd.hr.heo.formplugin.web.file.AuditFileShowPage", "showSuccessProcessingPage", onbrdIdL);
                    nextOpMap.put(ResManager.loadKDString("办理入职",
                            "PreEnrollRegisterList_65", "hr-heo-formplugin",
                            new Object[0]), hashMap2);
                    // The row is reloaded only to put the person's name into the result page
                    // subtitle.
                    DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(onbrdId));
                    String strings = MessageFormat.format(
                            ResManager.loadKDString("您可对{0}", "PreEnrollRegisterList_76",
                                    "hr-heo-formplugin", new Object[0]),
                            dynamicObject.getString("name"));
                    FormShowParameter formShowParameter = ResultPageUtil.getSingleResultPage(Boolean.TRUE,
                            ResManager.loadKDString("审核已通过！",
                                    "PreEnrollRegisterList_66", "hr-heo-formplugin",
                                    new Object[0]), ResManager.loadKDString("已为你将该预入职人员转至入职办理环节",
                                    "PreEnrollRegisterList_67", "hr-heo-formplugin",
                                    new Object[0]), strings, nextOpMap);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_reoebpFile"));
                    formShowParameter.setCaption(ResManager.loadKDString("审核结果",
                            "PreEnrollRegisterList_63", "hr-heo-formplugin",
                            new Object[0]));
                    this.getView().showForm(formShowParameter);
                } catch (Exception e){
                    logger.error(e);
                    txHandle.markRollback();
                }
                finally {
                    txHandle.close();
                }
            }
        }
    }



    /**
     * Looks up the coding rule for heo_billenrollinfo_edit against enrollInfo, then asks that rule
     * for a number for the same object.
     */
    private String getEmpNumber(Long personId, DynamicObject enrollInfo) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("heo_billenrollinfo_edit",
                enrollInfo,
                null);
        return CodeRuleServiceHelper.getNumber(codeRuleInfo, enrollInfo);
    }
    /**
     * 通过传递过来的 pagekey 字符串对数据进行检测，
     *                 不同的页面会有不同的检测规则
     * @param pageKey
     * @param onbrdId
     * @return Map<String, Map < String, Object>>
     */
    private Map<String, Map<String, Object>> checkDataByPageKey(String pageKey, Long onbrdId) {
        // The row's org id, onboarding type id and its own id, together with the register segment
        // name and the page's data map, make up the parameter map the validator reads.
        DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId.longValue());
        Long hubuId = dynamicObject.getLong("org.id");
        Long onbrdTypeId = dynamicObject.getLong("onbrdtype.id");
        Map<String, Object> params = new HashMap<>();
        params.put("org", hubuId);
        params.put("typeId", onbrdTypeId);
        params.put("personId", onbrdId);
        params.put("segment", SegmentEnum.REGISTER.getName());
        Map<String, Object> dataMap = PreEntryFileDataServiceHelper.pageDataMap(pageKey, onbrdId);
        params.put("dataMap", dataMap);
        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
        Map<String, Map<String, Object>> handleCheckResult = null;
        try {
            // A HEOValidateException is logged and the method returns null, which auditFileInfo
            // treats as nothing to decide.
            handleCheckResult = preEntryValidateService.getRegisterCheckResult(params);
        } catch (HEOValidateException e) {
            logger.error(e.getMessage());
        }
        return handleCheckResult;
    }
//    页面检测结果
    private Boolean pageCheckResult(Map<String, Map<String, Object>> handleCheckResult) {
        // The result is true when at least one entry's status is not CheckStatusEnum.PASS.
        // Example: PASS plus one other status gives true; all PASS, or an empty map, gives false.
        // Every value map must hold a status key.
        Boolean checkResult = false;
       //如果检测结果中已包含未检测通过数据则检测不通过
        for (Map.Entry<String, Map<String, Object>> entry : handleCheckResult.entrySet()) {
            if (!entry.getValue().get("status").equals(CheckStatusEnum.PASS)) {
                checkResult = true;
            }
        }
        return checkResult;
    }



    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds an in-filter on top of the base filters, so only rows whose tracking status id is
        // among the ids returned for "1010" are listed.
        super.setFilter(e);
        //按状态1010对应的预入职跟踪状态过滤
        Long[] preEnrollStatusArray = PreOeStateServiceHelper.getPreOeState("1010");
        logger.info("preEnrollStatusArray :" + Arrays.toString(preEnrollStatusArray));
        e.getQFilters().add(new QFilter("preenrollstatus.id", "in", preEnrollStatusArray));
    }

    /**
     * 添加智能提示列并更新逾期标识
     *
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //预入职状态跟踪智能提示
        List<IListColumn> columns = args.getListColumns();
        // Adds a hyperlink column keyed "button" at sequence 1; clicks on it are routed by that
        // key in billListHyperLinkClick.
        ListColumn colText = this.createListColumn("button",
                ResManager.loadKDString("小k提示", "PreEnrollRegisterList_68", "hr-heo-formplugin", new Object[0]), 1);
        columns.add(colText);
        // Overdue flags are recalculated each time columns are built, so the list shows values
        // computed at that moment; failures are logged and the list still opens.
        try {
            getCountOverdue();
        } catch (Exception e) {
            logger.error(e);
        }
    }
    /**
     * 过滤条件初始化事件
     * @param args
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 获取页面上所有的FilterColumn
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 从参数中获取到自定义的条件
        for (FilterColumn listFilter : listFilterColumns) {
            // Every common filter column is cast to CommonFilterColumn; a column of another type
            // would throw here.
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            // params_key names the filter field to pre-fill, and params_value holds its default
            // values; both are read from the show parameters this list was opened with.
            List<Object> paramList = (List<Object>) formShowParameter.getCustomParam("params_value");
            String paramsKey = (String) formShowParameter.getCustomParam("params_key");
            // At the first matching column the defaults are set and the loop stops, so columns
            // after it are not passed to WorkTableUtil.
            if (fieldName.equals(paramsKey) && null != paramList && paramList.size() > 0) {
                commFilter.setDefaultValues(paramList);
                break;
            }
            //根据页面传过来custom自定义组件
            WorkTableUtil.setPreEnrollRegisterListFilter(formShowParameter, commFilter);
        }
        // 过滤条件中初始化数据
        if (isCustomAndInital() && this.getPageCache().get("isFirest") == null) {
            // Stores the isFirst marker; once it is set, isCustomAndInital returns false on later
            // calls.
            this.getPageCache().put("isFirst", "false");
        }
    }


    /**
     * 判断当前是否为自定义查询和不是第一次进入
     * @return
     */
    private boolean isCustomAndInital() {
        // The result stays true until some non-blank value is stored under isFirst in the page
        // cache.
        if (StringUtils.isNotBlank(this.getPageCache().get("isFirst"))) {
            return false;
        }
        return true;
    }

    /**
     * 修改入职登记单据是否逾期
     * @throws ParseException
     */
    private void getCountOverdue() throws ParseException {
        // Works on every heo_onbrdbill row with enrollstatus 1, not only the rows shown in this
        // list.
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdbill");
        String selectProperties = "id,preenrollstatus,isoverdue,effectdate";
        Date nowTime = new Date();
        // Formatting with a fixed 00:00:00 time and parsing back gives the start of today.
        // Example: at 15:30 the cut-off is today's midnight, so a row dated yesterday gets
        // isoverdue "1" and a row dated today gets "0".
        String nowDate = HRDateTimeUtils.format(nowTime,"yyyy-MM-dd 00:00:00");
        //入职时间小于今天
        QFilter filterEnrollDateLess = new QFilter("effectdate", "<", HRDateTimeUtils.parseDate(nowDate));
        QFilter filterEnrollStatus = new QFilter("enrollstatus", "=", 1);//入职状态
        // The status condition is joined onto the date filter, and the same status filter is
        // joined again for the second query below.
        filterEnrollDateLess.and(filterEnrollStatus);
        QFilter[] filters = new QFilter[]{filterEnrollDateLess};
        DynamicObject[] dynamicObjects = baseServiceHelper.query(selectProperties, filters);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("isoverdue","1");
        }
        // All rows before today are updated in one batch call; an empty array is passed as is when
        // nothing matched.
        PreEnrollServiceHelper.batchUpdateIsoverdue(dynamicObjects);
        //入职时间大于或等于今天
        QFilter filterEnrollDateLarge = new QFilter("effectdate", ">=", HRDateTimeUtils.parseDate(nowDate));
        filterEnrollDateLarge.and(filterEnrollStatus);
        QFilter[] filtersLarge = new QFilter[]{filterEnrollDateLarge};
        DynamicObject[] dynamicObjectLarges = baseServiceHelper.query(selectProperties, filtersLarge);
        for (DynamicObject dynamicObject : dynamicObjectLarges) {
            dynamicObject.set("isoverdue","0");
        }
        PreEnrollServiceHelper.batchUpdateIsoverdue(dynamicObjectLarges);
    }


    /**
     * Builds a 100px hyperlink column whose key, list field key and field name are all the given
     * key, with a text tooltip; colIndex sets its sequence.
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setVisible(11);
        col.setWidth(new LocaleString("100px"));
        col.setHyperlink(true);
        Tips tips = new Tips();
        tips.setContent(
                new LocaleString(ResManager.loadKDString("根据当前状态智能建议下一步操作。", "PreEnrollRegisterList_69",
                        "hr-heo-formplugin", new Object[0])));
        tips.setType("text");
        col.setCtlTips(tips);
        return col;
    }

    /**
     * 在创建数据源之前调用，此时可以设置自定义数据源提供类。
     *
     * @param args
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list query for this page goes through PreEnrollRegisterDataProvider instead of the
        // default provider.
        args.setListDataProvider(new PreEnrollRegisterDataProvider());
    }
    //列表超链接点击：智能提示、姓名、上级
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Each handled column cancels the default hyperlink action before running its own flow;
        // other columns keep the default behaviour.
        if (StringUtils.equals("button", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView listview = (IListView) this.getView();
            // The focused row key is parsed through its string form here, while the other two
            // branches cast it to Long.
            DynamicObject object = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(listview.getFocusRowPkId().toString()));
            Object[] rowPkIds = {listview.getFocusRowPkId()};
            try {
                // Tracking status "1050" gets a caption built from the localized prefix and the
                // person's name; every other status passes an empty caption to DisposeBPState.
                if (object.getString("preenrollstatus.preenrollstatusid").equals("1050")) {
                    //跟踪状态为1050时，带预入职档案标题处理
                    DisposeBPState.DisposeBPOperationType(object, rowPkIds, this, this.getView(), false, ResManager.loadKDString("预入职档案—",
                            "PreEnrollRegisterList_70", "hr-heo-formplugin",
                            new Object[0]) + object.getString("name"));
                } else {
                    DisposeBPState.DisposeBPOperationType(object, rowPkIds, this, this.getView(), false, "");
                }

            } catch (Exception e) {
                // Failures in the follow-up action are logged only at debug level, so they do not
                // surface to the user.
                logger.debug(e.getMessage());
            }
        } else if (StringUtils.equals("name", args.getHyperLinkClickEvent().getFieldName())) {
            // Name clicks repeat the double-click flow, including the page cache guard and the
            // "callback_pageid" close callback.
            args.setCancel(true);

            IListView listview = (IListView) this.getView();
            long enrollId = (Long) listview.getFocusRowPkId();
            BillShowParameter showParameter = new BillShowParameter();
            String getPageId = this.getPageCache().get("pageId" + enrollId);
            if(!StringUtils.isEmpty(getPageId)){
                ConfirmCallBackListener close = new ConfirmCallBackListener("close");
                this.getView().showConfirm(ResManager.loadKDString("该页面已打开，请勿重复点击",
                                "PreEnrollRegisterList_0", "hr-heo-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, close);
                return;
            }

            showParameter.setFormId("heo_onbrdbilledit");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("model", "view");
            showParameter.setCustomParam("source", "clkListName");
            showParameter.setPkId(enrollId + "");
            DynamicObject dynamicObject = PrepareEnrollServiceHelper.getDataById(enrollId, "name");
            if(dynamicObject == null){
                args.setCancel(true);
                listview.refresh();
                return;
            }
            String caption = dynamicObject.getString("name");
            showParameter.setCaption(ResManager.loadKDString(
                    "预入职单据 - ", "PreEnrollRegisterList_1", "hr-heo-formplugin",
                    new Object[0]) + caption);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("caption", caption);
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback_pageid"));
            this.getView().returnDataToParent(enrollId);
            this.getView().showForm(showParameter);
            IPageCache cache = this.getPageCache();
            cache.put("pageId" + enrollId, "opened");
        } else if (StringUtils.equals("superior_name", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);

            IListView listview = (IListView) this.getView();
            long enrollId = (Long) listview.getFocusRowPkId();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hers_personmsgcard");
            // The person card shows the row's direct superior.
            showParameter.setCustomParam("personid",PreEnrollServiceHelper.getPreEenrollInfo(enrollId).getLong("asuperior.id"));
            // The card floats at the bottom right of the superior_name column.
            showParameter.getOpenStyle().setTargetKey("superior_name");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 关闭列表历史记录回调，删除pageid
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // The key must be rebuilt exactly as "pageId" followed by the id. The return data is cast
        // to String, so the closed form must return the id as a String for the entry to be
        // removed.
        if (StringUtils.equals(e.getActionId(), "callback_pageid")) {
            String enrollId = (String) e.getReturnData();
            IPageCache cache = this.getPageCache();
            cache.remove("pageId" + enrollId);
        } else if ("heo_reoebpFile".equals(e.getActionId())){
            // The heo_reoebpFile action, registered by both audit result pages, also runs the
            // "refresh" operation before the list refresh below.
            this.getView().invokeOperation("refresh");
        }
        // Every close, whatever its action id, ends with a list refresh.
        IListView listview = (IListView) this.getView();
        listview.refresh();
    }
    /**
     * 设置新增单据页面标题
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The base handling runs first, so this caption replaces any set there for bills opened as
        // new from this list.
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        billShowParameter.setCaption(ResManager.loadKDString("新增预入职人员",
                "PreEnrollRegisterList_71", "hr-heo-formplugin", new Object[0]));
    }
}
