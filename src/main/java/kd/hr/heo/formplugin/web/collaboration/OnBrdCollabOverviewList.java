/*
 * Backs the onboarding collaboration list. It installs an OverviewDataProvider as the list's data
 * source and keeps that provider's per-row map, so packageData can replace the status, handler and
 * elapsed-time cells with the map's values and print dates as year-month-day. setFilter limits
 * rows by main organisation and by the current user's admin-org permission, optionally narrowed to
 * onboarding ids passed in the enrollid parameter, while filterContainerInit seeds the status
 * filter once per page. After a successful revoke operation, revocationOp splits the selection
 * into already-revoked and revocable rows and then reports an error, opens a confirmation page
 * carrying an export of the selection, or opens the revocation form directly. Closing either form
 * refreshes the list.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hr.heo.business.collab.dataservice.SenCollabSelAsgnServiceHelper;
import kd.hr.heo.business.worktable.OnbrdWorkTableService;
import kd.hr.heo.common.util.ConfirmPageUtil;
import kd.hr.heo.common.util.HeoDateOperationUtils;

/**
 * 协作中心:入职办理界面协作信息列表
 */
public class OnBrdCollabOverviewList extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(OnBrdCollabOverviewList.class);
    /**
     * Toolbar or control key registered for item-click events in registerListener.
     */
    public static final String REVOCATIONMAP = "revocationmap";
    /**
     * Operation key whose successful completion starts revocationOp from afterDoOperation.
     */
    private static final String OP_REVOKE = "donothing_revoke";

    /**
     * Maps a row id to its display values from the current data provider; it is null until
     * beforeCreateListDataProvider runs, and packageData reads it for every cell.
     */
    private Map<Long, FieldProvider> dataProvideMap = null;
    //耗时等于该值时不显示
    private final BigDecimal HIDDEN_DAY = BigDecimal.valueOf(0.01);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(REVOCATIONMAP);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //列表数据源
        OverviewDataProvider overviewDataProvider = new OverviewDataProvider();
        // A new provider is created each time the list asks for one, so the map reference is
        // replaced with it.
        args.setListDataProvider(overviewDataProvider);
        // Keeping this map lets packageData look up provider values by row id without querying
        // again.
        dataProvideMap = overviewDataProvider.getDataProvideMap();


    }

    /**
     * 按列格式化处理状态、处理人、耗时及日期的显示值
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // The row's id column is the key into dataProvideMap; rows absent from the map keep the
        // platform's default formatting for every column.
        long entityNumber = e.getRowData().getLong("id");
        // The event source is the column being rendered, and its field key selects the case below.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if (dataProvideMap.get(entityNumber) != null) {
            String fieldName = columnDesc.getFieldKey();
            switch (fieldName) {
                case "dealstatus":
                    StringBuilder strBuilder = new StringBuilder();
                    // The status is overridden only when the provider has one; otherwise the
                    // default formatted value is left as it is.
                    if(dataProvideMap.get(entityNumber).getDealStatus() != null){
                        strBuilder.append(String.format("%s" ,dataProvideMap.get(entityNumber).getDealStatus()));
                        e.setFormatValue(strBuilder);
                    }
                    break;
                case "dealperson":
                    StringBuilder stringBuilder = new StringBuilder();
                    // A null handler is shown as an empty string instead of the default value.
                    if (dataProvideMap.get(entityNumber).getDealPerson() != null) {
                        stringBuilder.append(String.format("%s", dataProvideMap.get(entityNumber).getDealPerson()));
                    } else {
                        stringBuilder.append(String.format("%s", ""));
                    }
                    e.setFormatValue(stringBuilder);
                    break;
                case "consumetime":
                    StringBuilder sBuilder = new StringBuilder();
                    // Example: an elapsed time of 0.01 compares equal to HIDDEN_DAY, and compareTo
                    // ignores scale so 0.010 does as well, which leaves the cell blank; 1.5 is
                    // shown as "1.5".
                    BigDecimal bigDecimal = BigDecimal.valueOf(dataProvideMap.get(entityNumber).getConsumeTime());
                    if (bigDecimal.compareTo(HIDDEN_DAY) != 0) {
                        sBuilder.append(String.format("%s", dataProvideMap.get(entityNumber).getConsumeTime()));
                    }
                    e.setFormatValue(sBuilder);
                    break;
                case "senddate":
                    // The send and finish dates are read from the row itself, not from the
                    // provider, and printed as year-month-day.
                    Date sendDate = e.getRowData().getDate("senddate");
                    String sendStr = HeoDateOperationUtils.formatYmdDate(sendDate);
                    e.setFormatValue(sendStr);
                    break;

                case "finishdate":
                    Date finishDate = e.getRowData().getDate("finishdate");
                    String finishStr = HeoDateOperationUtils.formatYmdDate(finishDate);
                    e.setFormatValue(finishStr);
                    break;

                case "dealinedate":
                    Date deadDate = e.getRowData().getDate("dealinedate");
                    String assignmentstatus = e.getRowData().getString("assignmentstatus");
                    // For status "2" or "-1" the deadline is blanked. The export below treats "-1"
                    // as an already-revoked task.
                    if ("2".equals(assignmentstatus) || "-1".equals(assignmentstatus)){
                        deadDate = null;
                    }
                    String deadStr = HeoDateOperationUtils.formatYmdDate(deadDate);
                    e.setFormatValue(deadStr);
                    break;
                default:
                    break;
            }

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Nothing happens when the operation result is missing or failed, so the revoke flow
        // starts only after the platform reports success.
        if (null != operationResult && operationResult.isSuccess()) {
            switch (operateKey) {
                case OP_REVOKE:
                    revocationOp();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The success notice appears only for the "revocation" callback with return data
        // "success"; every close, including a cancel, still refreshes the list below.
        if (actionId.equals("revocation") && "success".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功!", "OnBrdCollabOverviewList_0", "hr-heo-formplugin", new Object[0]));
        } else if (actionId.equals("revocationPage")) {
        }
        // Refreshing makes status changes made in the closed form visible.
        ListView listView = (ListView) getView();
        listView.refresh();

    }

    /**
     * 协作任务撤销按钮
     */
    private void revocationOp() {
        ListView listView = (ListView) getView();
        ListSelectedRowCollection rowCollection = listView.getSelectedRows();
        // Primary keys are cast to Long, so list keys must be of that type; an empty selection
        // ends with an error notice.
        long[] sendFids = rowCollection.stream().mapToLong(x -> (Long) x.getPrimaryKeyValue()).toArray();
        if (sendFids.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择要撤销的任务！","OnBrdCollabOverviewList_1", "hr-heo-formplugin", new Object[0]));
            return;
        }else {
            // revocationSize supplies the set printed in the multi-row error, and revocationFids
            // the list of selected ids that are already revoked. isRevocation is true when that
            // list is as long as the selection, for example 3 selected and 3 revoked.
            Set<String> revocationSet = SenCollabSelAsgnServiceHelper.revocationSize(sendFids);
            List<String> revocationList = SenCollabSelAsgnServiceHelper.revocationFids(sendFids);
            int revocationSize = revocationList.size();
            boolean isRevocation = sendFids.length == (revocationList.size());
            // 选择的id全是已撤销的
            if (isRevocation && 1 == sendFids.length) {
                // With a single revoked row, the message names its assignment, looked up by id.
                String assignName = SenCollabSelAsgnServiceHelper.getDataById(sendFids[0], "assignment.name").getString("assignment.name");
                getView().showErrorNotification(assignName + ResManager.loadKDString("已撤销，不可重复撤销！","OnBrdCollabOverviewList_2", "hr-heo-formplugin", new Object[0]));
            } else if (isRevocation && 1 != sendFids.length) {
                getView().showErrorNotification(revocationSet.toString() + ResManager.loadKDString("已撤销，不可重复撤销！","OnBrdCollabOverviewList_2", "hr-heo-formplugin", new Object[0]));
            }
            else if (!isRevocation && 1 != sendFids.length && 0 != revocationSize ){
                try {
                    List<String> sendIdList = rowCollection.stream().map(x->((Long) x.getPrimaryKeyValue()).longValue()+"").collect(Collectors.toList());
                    //所有发送协作的id

                    DynamicObject[] objects = SenCollabSelAsgnServiceHelper.getAllDataByIds(sendIdList);
                    // The counts are passed as strings together with a localised unit, title,
                    // button text and export name, followed by the export rows, their headers, the
                    // target form heo_collabrevocation and the action id "revocationPage".
                    FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(sendFids.length + "", (sendFids.length - revocationSize) + "", revocationSize + "", ResManager.loadKDString("条", "OnBrdCollabOverviewList_3", "hr-heo-formplugin", new Object[0])
                            , ResManager.loadKDString("协作任务执行撤销", "OnBrdCollabOverviewList_4", "hr-heo-formplugin", new Object[0])
                            , ResManager.loadKDString("撤销", "OnBrdCollabOverviewList_5", "hr-heo-formplugin", new Object[0])
                            , ResManager.loadKDString("撤销excel详细信息", "OnBrdCollabOverviewList_6", "hr-heo-formplugin", new Object[0]), getExportDataList(objects), getHeadDataList(), "heo_collabrevocation", null, "revocationPage");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdcollabdetailinfo"));
                    String sendIds = HRJSONUtils.toString(sendFids);
                    // The selected ids, the revocable count, the serialised selection and the
                    // already-revoked ids are handed to the confirmation page as custom
                    // parameters.
                    formShowParameter.setCustomParam("selectedRowIds", sendIds);

                    formShowParameter.setCustomParam("isExcute", "doIt");
                    formShowParameter.setCustomParam("canIds", (sendFids.length - revocationSize) + "");
                    formShowParameter.setCustomParam("listSelectedRowCollection", HRJSONUtils.toString(rowCollection));
                    formShowParameter.setCustomParam("dyObjs", HRJSONUtils.toString(revocationList));

                    formShowParameter.setCaption(ResManager.loadKDString("撤销任务确认", "OnBrdCollabOverviewList_7", "hr-heo-formplugin", new Object[0]));
                    getView().showForm(formShowParameter);
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
            }else {

                // Reached when none of the selection is already revoked, including a single
                // unrevoked row; the revocation form opens modally with the selected ids.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_collabrevocation");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                try {
                    String sendIds = HRJSONUtils.toString(sendFids);
                    showParameter.setCustomParam("selectedRowIds", sendIds);

                }
                catch (IOException ex) {
                    // On a serialisation failure, the form still opens, but without
                    // selectedRowIds.
                    logger.error(ex.getMessage());
                }
                // "revocation" is the action id that closedCallBack checks before showing the
                // success notice.
                showParameter.setCloseCallBack(new CloseCallBack(this, "revocation"));
                this.getView().showForm(showParameter);
            }

        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        ListShowParameter
                showParameter = (ListShowParameter) getView().getFormShowParameter();
        // The main-organisation filter on onbrd.org is combined with the current user's admin-org
        // permission filter on onbrd.aadminorg, so both apply to every query.
        QFilter filter = OnbrdWorkTableService.getMainOrgFilter("heo_onbrdprocedures", "onbrd.org");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        QFilter adminOrgFilter = HRCommonFilterTool.getAllAdminPermFilter(userId, "in", "onbrd.aadminorg");
        filter.and(adminOrgFilter);
        long[] ids = null;
        try {
            String enrollIds = (String) showParameter.getCustomParam("enrollid");
            // A missing parameter or the literal "[]" means no onboarding ids were passed, and
            // only the organisation and permission filters apply.
            if (enrollIds == null || "[]".equals(enrollIds)) {
                e.addCustomQFilter(filter);
            } else {
                // Otherwise the JSON array is parsed into ids and rows are limited to those
                // onboarding records.
                ids = HRJSONUtils.cast(enrollIds, long[].class);
                QFilter enrollFidFilter = new QFilter("onbrd.id", "in", ids);
                e.addCustomQFilter(filter.and(enrollFidFilter));
            }
        } catch (IOException ex) {
            // If parsing fails, the error is logged and no custom filter is added.
            logger.error(ex.getMessage());
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        List defaultList = new ArrayList();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            // params_key names the filter column that should take the values in params_value as
            // its defaults.
            List<Object> paramList = (List<Object>) formShowParameter.getCustomParam("params_value");
            String paramsKey = (String) formShowParameter.getCustomParam("params_key");
            // When the key matches this column and values were given, they become its defaults and
            // the loop stops.
            if (null != paramList && fieldName.equals(paramsKey) && paramList.size() > 0) {
                commFilter.setDefaultValues(paramList);
                break;
            }
            // Without params_key, assignmentstatus defaults to statuses "1", "0" and "2" on the
            // first init only. Once isFirst is "false", the column is skipped so the user's
            // choices are not overwritten.
            if (paramsKey == null && "assignmentstatus".equals(fieldName)) {
                if ("false".equals(getPageCache().get("isFirst"))) {
                    continue;
                }
                defaultList.add("1");
                defaultList.add("0");
                defaultList.add("2");
                commFilter.setDefaultValues(defaultList);
                break;
            }
        }

        // After the first init, isFirst is set to "false", which the check above reads on later
        // inits.
        if (isCustomAndInital() && getPageCache().get("isFirst") == null) {
            getPageCache().put("isFirst", "false");
        }

    }

    /**
     * Returns true while the page cache holds no non-blank isFirst value.
     */
    private boolean isCustomAndInital() {
        if (StringUtils.isNotBlank(getPageCache().get("isFirst"))) {
            return false;
        }
        return true;
    }

    /**
     * Builds one map per record, keyed to match getHeadDataList. Blank email, job and position
     * become "", and the effective date is printed as year-month-day.
     */
    private List<Map<String, Object>> getExportDataList(DynamicObject[] objects) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>(objects.length);
        for (int i = 0; i < objects.length; i++) {

            Map<String, Object> map = new HashMap<>();

            map.put("name", objects[i].getString("onbrd.name"));
            map.put("phone", objects[i].getString("onbrd.mobile"));
            String email = HRStringUtils.isEmpty(objects[i].getString("onbrd.email")) ? "" : objects[i].getString("onbrd.email");
            map.put("email", email);
            map.put("department", objects[i].getString("onbrd.aadminorg.name"));
            String position = HRStringUtils.isEmpty(objects[i].getString("onbrd.ajob.name")) ? "" : objects[i].getString("onbrd.ajob.name");
            map.put("aposition", position);
            String job = HRStringUtils.isEmpty(objects[i].getString("onbrd.aposition.name")) ? "" : objects[i].getString("onbrd.aposition.name");
            map.put("ajob", job);
            map.put("assignment", objects[i].getString("assignment.name"));
            map.put("catalog", objects[i].getString("assignment.collabtype.name"));
            map.put("effectdate", HeoDateOperationUtils.formatYmdDate(objects[i].getDate("onbrd.effectdate")));
            String status = (String) objects[i].getString("assignmentstatus");
            // Status "-1" marks the row as not revocable and gives the already-revoked reason; any
            // other status is marked revocable with an empty reason.
            String isSucess = "-1".equals(status) ? ResManager.loadKDString("否", "OnBrdCollabOverviewList_9", "hr-heo-formplugin", new Object[0])
                    : ResManager.loadKDString("是", "OnBrdCollabOverviewList_8", "hr-heo-formplugin", new Object[0]);
            String failReason = "-1".equals(status) ? ResManager.loadKDString("该任务已撤销！", "OnBrdCollabOverviewList_10", "hr-heo-formplugin", new Object[0]) : "";
            map.put("result", isSucess);
            map.put("reason", failReason);
            exportdatalist.add(map);

        }
        return exportdatalist;
    }

    private List<HRExportHeadObject> getHeadDataList() {
        // Each key here must match a key put into the maps by getExportDataList; the labels are
        // localised through ResManager.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();

        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnBrdCollabOverviewList_11", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("phone", ResManager.loadKDString("手机号", "OnBrdCollabOverviewList_12", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "OnBrdCollabOverviewList_13", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("department", ResManager.loadKDString("预入职部门", "OnBrdCollabOverviewList_14", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aposition", ResManager.loadKDString("预入职职位", "OnBrdCollabOverviewList_15", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("ajob", ResManager.loadKDString("预入职岗位", "OnBrdCollabOverviewList_16", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("assignment", ResManager.loadKDString("协作任务", "OnBrdCollabOverviewList_17", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("catalog", ResManager.loadKDString("协作任务类别", "OnBrdCollabOverviewList_18", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期", "OnBrdCollabOverviewList_19", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("result", ResManager.loadKDString("是否可撤销", "OnBrdCollabOverviewList_20", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可撤销原因", "OnBrdCollabOverviewList_21", "hr-heo-formplugin", new Object[0])));

        return headdatalist;
    }

}
