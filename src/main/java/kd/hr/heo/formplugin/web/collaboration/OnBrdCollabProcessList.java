/*
 * Drives a list of collaboration tasks for the logged-in user and the accept and transfer actions
 * on them. setFilter limits rows to task ids taken from the user's current person records, and
 * beforeCreateListDataProvider installs a ProcessDataProvider whose per-row map packageData reads
 * to render the status, time and operation columns. Toolbar buttons, operation-column hyperlinks
 * and row double clicks all read task status through getSendCollabDy: status 0 counts as
 * acceptable, 0 or 1 as transferable. Mixed selections go through a confirmation page built from
 * the export rows and head lists, and that page is given batchSave and closedCallBack as follow-up
 * entry points.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.collab.dataservice.SenCollabSelAsgnServiceHelper;
import kd.hr.heo.business.service.CollabStatus;
import kd.hr.heo.common.util.ConfirmPageUtil;
import kd.hr.heo.common.util.HeoDateOperationUtils;

/**
 * 协作任务处理列表
 */
public class OnBrdCollabProcessList extends AbstractListPlugin {

    /**
     * Only the messages of IOExceptions raised while turning the selection into JSON are logged
     * here.
     */
    private static final Log logger = LogFactory.getLog(OnBrdCollabProcessList.class);
    /**
     * Holds one entry per row id for packageData. It is empty until beforeCreateListDataProvider
     * replaces it with the provider's map, and rows with no entry keep their default cell text.
     */
    private Map<Long, ProcessFieldProvider> dataProvideMap =
        new HashMap<Long, ProcessFieldProvider>();
    /**
     * Sentinel compared with compareTo, so scale does not matter (0.010 equals 0.01). When a left
     * or consumed time equals it, packageData leaves that cell unformatted.
     */
    private final BigDecimal HIDDEN_DAY = BigDecimal.valueOf(0.01);

    /**
     * Without this registration, clicks on the two toolbar items would never reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("acceptbtn", "reassignbtn");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Other item keys match no case and only get the base handling.
        super.itemClick(evt);
        String ctrlKey = evt.getItemKey();
        ListView listView = (ListView)this.getView();
        // The selection is read once here and shared by both buttons.
        ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
        switch (ctrlKey) {
            case "acceptbtn":
                // An empty selection stops here with an error and no refresh. acceptOp therefore
                // never sees zero rows, which its first check would wrongly treat as all already
                // accepted.
                if (listSelectedRowCollection.size() == 0) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("请先选择需要接受的任务！",
                            "OnBrdCollabProcessList_0", "hr-heo-formplugin"));
                    break;
                } else {
                    try {
                        this.acceptOp(listSelectedRowCollection);
                    } catch (IOException e) {
                        // A JSON failure while building the confirmation page is only logged, and
                        // the refresh below still runs.
                        logger.error(e.getMessage());
                    }
                    this.getView().invokeOperation("refresh");
                    break;
                }
            case "reassignbtn":
                // batchReassign checks for an empty selection itself, so this refresh also runs
                // after that error.
                batchReassign(listSelectedRowCollection);
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    /**
     * Runs before rows are packaged. The provider's map is captured here so that packageData can
     * look up each row's extra values by id.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        ProcessDataProvider processDataProvider = new ProcessDataProvider();
        args.setListDataProvider(processDataProvider);
        dataProvideMap = processDataProvider.getDataProvideMap();
    }

    /**
     * Called for each cell. The column's field key picks which provider value, if any, replaces
     * the default text.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // The row id is the key into dataProvideMap, so it must match the keys the provider fills.
        long currentFid = e.getRowData().getLong("id");
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        // Rows without a provider entry are left as they are, and that includes the finishdate
        // column.
        if (dataProvideMap.get(currentFid) != null) {
            StringBuilder sBuilder = new StringBuilder();
            String fieldName = columnDesc.getFieldKey();
            switch (fieldName) {
                case "dealstatus":
                    if (dataProvideMap.get(currentFid).getDealStatus() != null) {
                        sBuilder.append(String.format("%s",
                            dataProvideMap.get(currentFid).getDealStatus()));
                        // String.format with %s renders the value's toString, and a null value
                        // leaves the cell's default text in place.
                        e.setFormatValue(sBuilder);
                    }
                    break;
                case "lefttime":
                    BigDecimal leftTime =
                        BigDecimal.valueOf(dataProvideMap.get(currentFid).getLeftTime());
                    // For example, a left time of 0.01 compares equal to HIDDEN_DAY and is not
                    // written, while 2.5 is written as "2.5".
                    if (leftTime.compareTo(HIDDEN_DAY) != 0) {
                        sBuilder.append(String.format("%s",
                            dataProvideMap.get(currentFid).getLeftTime()));
                        e.setFormatValue(sBuilder);
                    }
                    break;
                case "consumetime":
                    BigDecimal consumeTime =
                        BigDecimal.valueOf(dataProvideMap.get(currentFid).getConsumeTime());
                    if (consumeTime.compareTo(HIDDEN_DAY) != 0) {
                        sBuilder.append(String.format("%s",
                            dataProvideMap.get(currentFid).getConsumeTime()));
                        e.setFormatValue(sBuilder);
                    }
                    break;
                case "leftoperation":
                    if (dataProvideMap.get(currentFid).getLeftOp() != null) {
                        sBuilder.append(String.format("%s",
                            dataProvideMap.get(currentFid).getLeftOp()));
                        e.setFormatValue(sBuilder);
                    }
                    break;
                case "rightoperation":
                    if (dataProvideMap.get(currentFid).getRightOp() != null) {
                        sBuilder.append(String.format("%s",
                            dataProvideMap.get(currentFid).getRightOp()));
                        e.setFormatValue(sBuilder);
                    }
                    break;
                case "finishdate":
                    // Unlike the other cases, this value comes from the row's own finishdate
                    // rather than the provider, and is shown as a year-month-day string.
                    Date finishDate = e.getRowData().getDate("finishdate");
                    String finishStr = HeoDateOperationUtils.formatYmdDate(finishDate);
                    e.setFormatValue(finishStr);
                    break;
            }
        }
    }

    /**
     * Restricts the list to tasks linked to the current user. It reads the user's records in
     * heo_sencollabselpers and turns their selassignment ids into an id filter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String userId = RequestContext.get().getUserId();
        // The context user id is a string and is parsed to Long to match person.id.
        QFilter filter = new QFilter("person.id", "=", Long.valueOf(userId));
        QFilter[] qFilter = {filter};
        String selectProperties =
            "selassignment.id,acceptstatus,selassignment.assignmentstatus,iscurrent";
        DynamicObject[] dy = HRBaseDaoFactory.getInstance("heo_sencollabselpers")
            .query(selectProperties, qFilter);
        // When the query returns null, no custom filter is added at all.
        if (dy != null) {
            List<QFilter> filters = new ArrayList<>();
            // A record is kept unless both acceptstatus is 0 and the assignment status is -1, and
            // it must also have iscurrent "1". Example: acceptstatus 0 with status 1 and iscurrent
            // "1" is kept, while acceptstatus 0 with status -1 is dropped.
            List<Long> sendFid = Arrays.stream(dy)
                .filter(x -> x.getInt("acceptstatus") != 0
                    || x.getInt("selassignment.assignmentstatus") != -1)
                .filter(x -> "1".equals(x.getString("iscurrent")))
                .map(x -> x.getLong("selassignment.id")).collect(Collectors.toList());
            QFilter sendFidFilter = new QFilter("id", "in", sendFid);
            filters.add(sendFidFilter);
            e.setCustomQFilters(filters);
        }
    }

    /**
     * Preselects statuses 0, 1 and -1 on the assignmentstatus common filter. If that column is
     * absent, no defaults are set.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> listFilterColumns =
            args.getFilterContainerInitEvent().getCommonFilterColumns();
        List<Object> defaultList = new ArrayList<>();
        for (FilterColumn listFilter : listFilterColumns) {
            // Casts each common filter column to CommonFilterColumn to reach its field name and
            // its default values.
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String fieldName = commFilter.getFieldName();
            if (!fieldName.equals("assignmentstatus")) {
                continue;
            }
            defaultList.add("0");
            defaultList.add("1");
            defaultList.add("-1");
            commFilter.setDefaultValues(defaultList);
            // Stops after the first assignmentstatus column, so the defaults are applied once.
            break;
        }
    }

    /**
     * Cancels the default hyperlink handling and sends the two operation columns to their own
     * actions. A click on any other hyperlink field is cancelled with no action.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is unboxed to long and used as the task id.
        long sendFid = (long)billList.getFocusRowPkId();
        switch (fieldName) {
            case "leftoperation":
                this.leftOp(sendFid);
                // The refresh runs right after leftOp, whether leftOp accepted the task or opened
                // the detail tab.
                this.getView().invokeOperation("refresh");
                break;
            case "rightoperation":
                this.reassignOp(sendFid);
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    /**
     * Runs whenever a form opened with this plugin as its close callback is closed. Only action id
     * "confirm" with return data "acceptPlease" accepts anything. The list is refreshed in every
     * case.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        ListView listView = (ListView)getView();
        // Uses the rows still selected in the list when the callback arrives, not a stored copy.
        ListSelectedRowCollection listSelectedRowCollection = listView.getSelectedRows();
        if ("confirm".equals(e.getActionId())) {
            String str = (String)e.getReturnData();
            if ("acceptPlease".equals(str)) {
                for (ListSelectedRow row : listSelectedRowCollection) {
                    long sendFid = (long)row.getPrimaryKeyValue();
                    DynamicObject sendDy = getSendCollabDy(sendFid);
                    // The status is read again per row, so only rows still at 0 are accepted and
                    // rows accepted in the meantime are skipped.
                    if (sendDy.getInt("assignmentstatus") == 0) {
                        // Every accept path calls these two steps in this order: first the status
                        // change, then the accept date.
                        CollabStatus.collabAcceptStatus(null, sendFid);
                        CollabStatus.updateAcceptDate(sendFid);
                    }
                }
            }
        }
        listView.refresh();
    }

    /**
     * 接受
     * 
     * @param listSelectedRowCollection
     * @throws IOException
     */
    private void acceptOp(ListSelectedRowCollection listSelectedRowCollection) throws IOException {
        // acceptedCount counts rows whose status is not 0, and unSavedList collects the ids still
        // at 0.
        int acceptedCount = 0;
        List<Long> unSavedList = new ArrayList<>();
        for (ListSelectedRow row : listSelectedRowCollection) {
            long sendFid = (long)row.getPrimaryKeyValue();
            DynamicObject sendDy = getSendCollabDy(sendFid);
            // Any status other than 0, not only an accepted one, counts toward acceptedCount.
            if (sendDy.getInt("assignmentstatus") != 0) {
                acceptedCount++;
            } else {
                unSavedList.add(sendFid);
            }
        }
        // When no selected row is at status 0, the error is shown and nothing is changed.
        if (listSelectedRowCollection.size() == acceptedCount) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("当前任务已被接受过，不可重复操作！",
                        "OnBrdCollabProcessList_1", "hr-heo-formplugin"));
            return;
        }
        // When every row is at status 0, each one is accepted directly with no confirmation.
        if (acceptedCount == 0) {
            for (Long sendFid : unSavedList) {
                CollabStatus.collabAcceptStatus(null, sendFid);
                CollabStatus.updateAcceptDate(sendFid);
            }
            this.getView().showSuccessNotification(
                ResManager.loadKDString("接受成功！", "OnBrdCollabProcessList_2", "hr-heo-formplugin"));
        } else {
            // Example: with 5 rows selected and 2 not at 0, totalData is "5", acceptedData is "3"
            // (the acceptable count) and unacceptedData is "2".
            String totalData = listSelectedRowCollection.size() + "";
            String acceptedData = listSelectedRowCollection.size() - acceptedCount + "";
            String unacceptedData = acceptedCount + "";
            // The confirmation page gets export rows with per-row acceptability, and also this
            // class name, the method name batchSave and the JSON of the selection. batchSave
            // expects exactly that JSON string as its first argument.
            FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(totalData,
                acceptedData, unacceptedData,
                ResManager.loadKDString("条", "OnBrdCollabProcessList_3", "hr-heo-formplugin"),
                ResManager.loadKDString("协作任务", "OnBrdCollabProcessList_4", "hr-heo-formplugin"),
                ResManager.loadKDString("接受", "OnBrdCollabProcessList_5", "hr-heo-formplugin"),
                ResManager.loadKDString("协作任务excel详情", "OnBrdCollabProcessList_6", "hr-heo-formplugin"),
                this.getExportDataList(listSelectedRowCollection), this.getHeadDataList(),
                "kd.hr.heo.formplugin.web.collaboration.OnBrdCollabProcessList", "batchSave",
                (Object)HRJSONUtils.toString(listSelectedRowCollection));
            formShowParameter.setCaption(ResManager.loadKDString("接受任务确认",
                "OnBrdCollabProcessList_7", "hr-heo-formplugin"));
            PageCache pageCache = new PageCache(this.getView().getPageId());
            // The pending ids are stored as JSON under "unSaved" in this page's cache.
            pageCache.put("unSaved", HRJSONUtils.toString(unSavedList));
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 批量转交
     * 
     * @param listSelectedRowCollection
     */
    private void batchReassign(ListSelectedRowCollection listSelectedRowCollection) {
        // Without a selection, an error is shown and no query runs.
        if (listSelectedRowCollection.size() == 0) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请先选择需要转交的任务！",
                    "OnBrdCollabProcessList_8", "hr-heo-formplugin"));
            return;
        }
        // Ids are turned into strings because the service helper loads rows by string ids.
        List<String> sendFids = listSelectedRowCollection.stream()
            .map(x -> (long)x.getPrimaryKeyValue() + "").collect(Collectors.toList());
        DynamicObject[] objects = SenCollabSelAsgnServiceHelper.getAllDataByIds(sendFids);
        // Only statuses "0" and "1" can be transferred, matching reassignOp and
        // reassignExportDataList.
        List<DynamicObject> canReassign = Arrays.asList(objects).stream()
            .filter(x -> "0".equals(x.getString("assignmentstatus"))
                || "1".equals(x.getString("assignmentstatus")))
            .collect(Collectors.toList());
        // Comma-joined ids of every selected row, for example "101,102,103".
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < listSelectedRowCollection.size(); i++) {
            String dot = i == 0 ? "" : ",";
            longName.append(dot).append(listSelectedRowCollection.get(i).getPrimaryKeyValue());
        }

        // Comma-joined ids of the transferable rows only, in the order the helper returned them.
        StringBuilder canName = new StringBuilder();
        for (int i = 0; i < canReassign.size(); i++) {
            String dot = i == 0 ? "" : ",";
            canName.append(dot).append(canReassign.get(i).getPkValue());
        }
        // Compares against the loaded objects, not the selection size. When every loaded task is
        // transferable, the transfer form opens directly and both id parameters hold all selected
        // ids.
        if (objects.length == canReassign.size()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_collabdealtransfer_b");
            // The null action id means closedCallBack only refreshes the list when this form
            // closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, null));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("canIds", longName.toString());
            showParameter.setCustomParam("selectedRowIds", longName.toString());
            // If the selection cannot be serialized, the error is logged and the form still opens
            // without that parameter.
            try {
                showParameter.setCustomParam("listSelectedRowCollection",
                    HRJSONUtils.toString(listSelectedRowCollection));
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            this.getView().showForm(showParameter);
        } else if (canReassign.size() == 0) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("当前任务已处理完成，不可转交！",
                    "OnBrdCollabProcessList_9", "hr-heo-formplugin"));
        } else {
            try {
                // Example: with 3 rows selected and 2 transferable, the page gets "3", "2" and
                // notFit "1".
                String notFit = listSelectedRowCollection.size() - canReassign.size() + "";
                // The confirmation page is pointed at the heo_collabdealtransfer_b form with the
                // export rows, so the user can continue with the transferable part.
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(
                    listSelectedRowCollection.size() + "", canReassign.size() + "", notFit,
                    ResManager.loadKDString("条", "OnBrdCollabProcessList_3", "hr-heo-formplugin"),
                    ResManager.loadKDString("协作任务", "OnBrdCollabProcessList_4", "hr-heo-formplugin"),
                    ResManager.loadKDString("转交", "OnBrdCollabProcessList_10", "hr-heo-formplugin"),
                    ResManager.loadKDString("转交excel详细信息", "OnBrdCollabProcessList_11",
                        "hr-heo-formplugin"),
                    this.reassignExportDataList(listSelectedRowCollection),
                    this.reassignHeadDataList(), "heo_collabdealtransfer_b",
                    ResManager.loadKDString("转交任务", "OnBrdCollabProcessList_12", "hr-heo-formplugin"),
                    "revert");
                // This action id is not "confirm", so closedCallBack only refreshes the list when
                // the page closes.
                formShowParameter
                    .setCloseCallBack(new CloseCallBack(this, "heo_onbrdcollabprocess"));
                formShowParameter.setCustomParam("selectedRowIds", longName.toString());
                // canIds narrows the transfer to the transferable rows, while selectedRowIds keeps
                // the full selection.
                formShowParameter.setCustomParam("canIds", canName.toString());
                formShowParameter.setCustomParam("listSelectedRowCollection",
                    HRJSONUtils.toString(listSelectedRowCollection));
                formShowParameter.setCaption(ResManager.loadKDString("转交任务确认",
                    "OnBrdCollabProcessList_13", "hr-heo-formplugin"));
                this.getView().showForm(formShowParameter);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * 列表上 待处理事项的操作
     * 
     * @param sendFid
     */
    private void leftOp(long sendFid) {
        // Loads the task by id to decide between accepting it and showing its details.
        QFilter filter = new QFilter("id", "=", sendFid);
        QFilter[] qFilter = {filter};
        String selectProperties =
            "assignmentstatus,assignment,onbrd,revocationer,reasonsforrepeal,finishdate,acceptdate,dealinedate";
        DynamicObject sendDy = HRBaseDaoFactory.getInstance("heo_sendcollabasgn")
            .queryOne(selectProperties, qFilter);
        String status = sendDy.getString("assignmentstatus");
        // A pending task (status "0") is accepted in place, and the list refreshes at once.
        if ("0".equals(status)) {
            CollabStatus.collabAcceptStatus(null, sendFid);
            CollabStatus.updateAcceptDate(sendFid);
            ListView listView = (ListView)this.getView();
            listView.showSuccessNotification(
                ResManager.loadKDString("接受成功！", "OnBrdCollabProcessList_2", "hr-heo-formplugin"));
            listView.refresh();
        } else {
            // Any other status opens the task's detail page in a new main tab instead. A second
            // query is made to read the onboarding person's name for the caption.
            DynamicObject dy = this.getSendCollabDy(sendFid);
            String preName = dy.getString("onbrd.name");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_onbrdcollabbillshow");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The detail form receives the task id as the string parameter sendfid.
            showParameter.setCustomParam("sendfid", sendFid + "");
            showParameter.setCaption(ResManager.loadKDString("协作详情 - ",
                "OnBrdCollabProcessList_14", "hr-heo-formplugin") + preName);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 接受后后续处理
     * 
     * @param object
     * @param iFormView
     */
    public void batchSave(Object object, IFormView iFormView) {
        // object is the JSON string of a ListSelectedRowCollection, as passed to the confirmation
        // page by acceptOp, and iFormView is a view whose parent is this list. Each row is
        // re-checked, so only tasks still at status 0 are accepted.
        try {
            ListSelectedRowCollection listSelectedRowCollection =
                (ListSelectedRowCollection)HRJSONUtils.cast((String)object,
                    ListSelectedRowCollection.class);
            int acceptNum = 0;
            for (ListSelectedRow row : listSelectedRowCollection) {
                long sendFid = (long)row.getPrimaryKeyValue();

                // 仅处理仍为待接受状态的任务
                DynamicObject sendDy = getSendCollabDy(sendFid);
                if (sendDy.getInt("assignmentstatus") == 0) {
                    CollabStatus.collabAcceptStatus(null, sendFid);
                    CollabStatus.updateAcceptDate(sendFid);
                    acceptNum++;
                }
            }
            // Updates and notifies the parent list, then sends the form action to the parent so
            // the client receives those changes.
            iFormView.getParentView().updateView();
            iFormView.getParentView().showSuccessNotification(
                ResManager.loadKDString("接受成功", "OnBrdCollabProcessList_15", "hr-heo-formplugin"));
            iFormView.sendFormAction(iFormView.getParentView());
        } catch (IOException ignored) {

        }

    }

    /**
     * 转办人再转办
     */
    private void reassignOp(long sendFid) {
        // Only statuses 0 and 1 open the transfer form, and any other status does nothing and
        // shows no message.
        DynamicObject sendDy = getSendCollabDy(sendFid);
        int status = sendDy.getInt("assignmentstatus");
        // 待处理或已接受
        if (status == 0 || status == 1) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_collabmangetransfer_s");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Passes the single task id as selectedRowIds and marks the call as coming from a list
            // view.
            showParameter.setCustomParam("selectedRowIds", sendFid + "");
            showParameter.setCustomParam("isListview", true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Reads the status, dates and onboarding reference of one task from heo_sendcollabasgn.
     * Callers use assignmentstatus for their decisions and onbrd.name for captions.
     */
    private DynamicObject getSendCollabDy(long sendFid) {
        QFilter filter = new QFilter("id", "=", sendFid);
        QFilter[] qFilter = {filter};
        String selectProperties = "assignmentstatus,acceptdate,finishdate,onbrd";
        return HRBaseDaoFactory.getInstance("heo_sendcollabasgn").queryOne(selectProperties, qFilter);
    }

    /**
     * 双击行到其他协作界面
     * 
     * @param evt
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Always opens the detail tab for the double-clicked task, whatever its status, in the
        // same way as leftOp's non-pending branch.
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        long sendFid = (long)listSelectedRow.getPrimaryKeyValue();
        DynamicObject dy = getSendCollabDy(sendFid);
        String preName = dy.getString("onbrd.name");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("heo_onbrdcollabbillshow");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("sendfid", sendFid + "");
        showParameter.setCaption(ResManager.loadKDString("协作详情 - ",
            "OnBrdCollabProcessList_14", "hr-heo-formplugin") + preName);
        this.getView().showForm(showParameter);
    }

    /** 构建导出的数据列表 *** */
    private List<Map<String, Object>>
        getExportDataList(ListSelectedRowCollection selectedRows) {
        // Builds one export row per selected row by position, so the loaded objects must cover
        // every selected index.
        List<String> sendFids = selectedRows.stream()
            .map(x -> (long)x.getPrimaryKeyValue() + "").collect(Collectors.toList());
        DynamicObject[] objects = SenCollabSelAsgnServiceHelper.getAllDataByIds(sendFids);
        List<Map<String, Object>> exportdatalist = new ArrayList<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", objects[i].getString("onbrd.name"));
            map.put("phone", objects[i].getString("onbrd.mobile"));
            // Empty emails become "" so the column is never null.
            String email = HRStringUtils.isEmpty(objects[i].getString("onbrd.email")) ? ""
                : objects[i].getString("onbrd.email");
            map.put("email", email);
            map.put("department", objects[i].getString("onbrd.aadminorg.name"));
            // The aposition column is filled from onbrd.ajob.name, and the ajob column below from
            // onbrd.aposition.name.
            String position = HRStringUtils.isEmpty(objects[i].getString("onbrd.ajob.name")) ? ""
                : objects[i].getString("onbrd.ajob.name");
            map.put("aposition", position);
            String job = HRStringUtils.isEmpty(objects[i].getString("onbrd.aposition.name")) ? ""
                : objects[i].getString("onbrd.aposition.name");
            map.put("ajob", job);
            map.put("assignment", objects[i].getString("assignment.name"));
            map.put("catalog", objects[i].getString("assignment.collabtype.name"));
            map.put("effectdate",
                HeoDateOperationUtils.formatYmdDate(objects[i].getDate("onbrd.effectdate")));
            String status = objects[i].getString("assignmentstatus");
            // A row is marked acceptable only when its status is "0". Any other status gets "否"
            // and the reason text.
            String isSucess = "0".equals(status)
                ? ResManager.loadKDString("是", "OnBrdCollabProcessList_16", "hr-heo-formplugin")
                : ResManager.loadKDString("否", "OnBrdCollabProcessList_17", "hr-heo-formplugin");
            String failReason = "0".equals(status) ? ""
                : ResManager.loadKDString("该任务已被接受或已撤销！", "OnBrdCollabProcessList_18",
                    "hr-heo-formplugin");
            // Map keys must match the keys in getHeadDataList, or the column stays empty.
            map.put("result", isSucess);
            map.put("reason", failReason);
            exportdatalist.add(map);
        }
        return exportdatalist;
    }

    private List<HRExportHeadObject> getHeadDataList() {
        // The eleven columns are listed in display order and keyed to the maps built by
        // getExportDataList.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(
            new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnBrdCollabProcessList_19", "hr-heo-formplugin")));
        headdatalist.add(
            new HRExportHeadObject("phone", ResManager.loadKDString("手机号", "OnBrdCollabProcessList_20", "hr-heo-formplugin")));
        headdatalist.add(
            new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "OnBrdCollabProcessList_21", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("department",
            ResManager.loadKDString("预入职部门", "OnBrdCollabProcessList_22", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("aposition",
            ResManager.loadKDString("预入职职位", "OnBrdCollabProcessList_23", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("ajob",
            ResManager.loadKDString("预入职岗位", "OnBrdCollabProcessList_24", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("assignment",
            ResManager.loadKDString("协作任务", "OnBrdCollabProcessList_4", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("catalog",
            ResManager.loadKDString("协作任务类别", "OnBrdCollabProcessList_25", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("effectdate",
            ResManager.loadKDString("预入职日期", "OnBrdCollabProcessList_26", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("result",
            ResManager.loadKDString("是否可接受", "OnBrdCollabProcessList_27", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason",
            ResManager.loadKDString("不可接受原因", "OnBrdCollabProcessList_28", "hr-heo-formplugin")));
        return headdatalist;
    }

    /** 构建导出的数据列表 */
    private List<Map<String, Object>>
        reassignExportDataList(ListSelectedRowCollection selectedRows) {
        // Works like getExportDataList, but a row counts as transferable when its status is "0" or
        // "1", and the verdict goes under the key "isreassign".
        List<String> sendFids = selectedRows.stream()
            .map(x -> (long)x.getPrimaryKeyValue() + "").collect(Collectors.toList());
        DynamicObject[] objects = SenCollabSelAsgnServiceHelper.getAllDataByIds(sendFids);
        List<Map<String, Object>> exportdatalist = new ArrayList<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", objects[i].getString("onbrd.name"));
            map.put("phone", objects[i].getString("onbrd.mobile"));
            String email = HRStringUtils.isEmpty(objects[i].getString("onbrd.email")) ? ""
                : objects[i].getString("onbrd.email");
            map.put("email", email);
            map.put("department", objects[i].getString("onbrd.aadminorg.name"));
            String position = HRStringUtils.isEmpty(objects[i].getString("onbrd.ajob.name")) ? ""
                : objects[i].getString("onbrd.ajob.name");
            map.put("aposition", position);
            String job = HRStringUtils.isEmpty(objects[i].getString("onbrd.aposition.name")) ? ""
                : objects[i].getString("onbrd.aposition.name");
            map.put("ajob", job);
            map.put("assignment", objects[i].getString("assignment.name"));
            map.put("catalog", objects[i].getString("assignment.collabtype.name"));
            map.put("effectdate",
                HeoDateOperationUtils.formatYmdDate(objects[i].getDate("onbrd.effectdate")));
            String status = objects[i].getString("assignmentstatus");
            // Example: status "1" gives "是" with an empty reason, while any other value besides
            // "0" gives "否" with the completed-or-revoked reason.
            String isSucess = "1".equals(status) || "0".equals(status)
                ? ResManager.loadKDString("是", "OnBrdCollabProcessList_16", "hr-heo-formplugin")
                : ResManager.loadKDString("否", "OnBrdCollabProcessList_17", "hr-heo-formplugin");
            String failReason = "1".equals(status) || "0".equals(status) ? ""
                : ResManager.loadKDString("该任务已完成或已撤销", "OnBrdCollabProcessList_29",
                    "hr-heo-formplugin");
            map.put("isreassign", isSucess);
            map.put("reason", failReason);
            exportdatalist.add(map);
        }
        return exportdatalist;
    }

    private List<HRExportHeadObject> reassignHeadDataList() {
        // Has the same first nine columns as getHeadDataList, then isreassign and reason to match
        // reassignExportDataList.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(
            new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnBrdCollabProcessList_19", "hr-heo-formplugin")));
        headdatalist.add(
            new HRExportHeadObject("phone", ResManager.loadKDString("手机号", "OnBrdCollabProcessList_20", "hr-heo-formplugin")));
        headdatalist.add(
            new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "OnBrdCollabProcessList_21", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("department",
            ResManager.loadKDString("预入职部门", "OnBrdCollabProcessList_22", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("aposition",
            ResManager.loadKDString("预入职职位", "OnBrdCollabProcessList_23", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("ajob",
            ResManager.loadKDString("预入职岗位", "OnBrdCollabProcessList_24", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("assignment", ResManager.loadKDString("协作任务","OnBrdCollabProcessList_4", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("catalog", ResManager.loadKDString("协作任务类别","OnBrdCollabProcessList_25", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期","OnBrdCollabProcessList_26", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("isreassign", ResManager.loadKDString("是否可转交","OnBrdCollabProcessList_30", "hr-heo-formplugin")));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可转交原因","OnBrdCollabProcessList_31", "hr-heo-formplugin")));
        return headdatalist;
    }

}
