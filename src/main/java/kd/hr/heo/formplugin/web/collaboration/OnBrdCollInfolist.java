/*
 * Drives a list of onboarding collaboration tasks: it limits rows to the user's organisations and
 * any passed-in onboarding ids, fills two computed columns, and runs a revoke action. A shared
 * OnBrdCollInfolistProvider serves each page and keeps a map of task id to handler names.
 * packageData reads that map, so the provider's getData for a page must run before that page's
 * rows are formatted. Revoking sorts the selection into revocable and non-revocable tasks, then
 * either shows an error, opens a confirm page with an Excel detail, or opens the revoke form
 * directly. Closing any of these dialogs refreshes the list.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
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
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

public class OnBrdCollInfolist extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(OnBrdCollInfolist.class);
    private static final String OP_REVOKE = "donothing_revoke";
    /**
     * One provider instance is kept for the plugin's life, so packageData can read the handler map
     * that its getData built for the page on screen.
     */
    private OnBrdCollInfolistProvider dataProvider = new OnBrdCollInfolistProvider();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so each page fetch also loads the current handlers.
        args.setListDataProvider(this.dataProvider);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Only the revoke operation key is handled here; other operations run only the base
        // behaviour.
        if (OP_REVOKE.equals(key)) {
            revocationOp();
        }
    }

    /**
     * 过滤：按主业务组织、行政组织权限及传入的预入职人员过滤任务
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // The base filter restricts by main business organisation, then is ANDed with the current
        // user's admin-organisation permission, so both must pass.
        QFilter filter = OnbrdWorkTableService.getMainOrgFilter("heo_onbrdprocedures", "heo_onbrdbill.org");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        QFilter adminOrgFilter = HRCommonFilterTool.getAllAdminPermFilter(userId, "in", "heo_onbrdbill.aadminorg");
        filter.and(adminOrgFilter);

        long[] ids = null;
        try {
            String enrollIds = (String) showParameter.getCustomParam("enrollid");
            // A missing parameter or an empty JSON array adds no onboarding-id limit, so the list
            // shows every task the organisation filters allow.
            if (enrollIds != null && !"[]".equals(enrollIds)) {
                ids = HRJSONUtils.cast(enrollIds, long[].class);
                QFilter enrollFidFilter = new QFilter("onbrd.id", "in", ids);
                filter.and(enrollFidFilter);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }
        e.addCustomQFilter(filter);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject dynamicObject = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldName = columnDesc.getFieldKey();

        // Both cases replace only the displayed text, and null results show as an empty string;
        // any other column keeps its normal value.
        switch (fieldName) {
            case "description":
                Double days = getDays(dynamicObject);
                e.setFormatValue((Object) (days == null ? "" : days));
                break;
            case "heo_onbrdbill.aadminorg.city.name":
                // This column's display is replaced by the comma-joined current handler names for
                // the row's task id, taken from the map the provider built for this page.
                String dealPerson = getDealPerson(dynamicObject, this.dataProvider.getDataProvideMap());
                e.setFormatValue((Object) (dealPerson == null ? "" : dealPerson));
                break;
        }
    }

    /**
     * Returns null when there is no send date, which the caller shows as blank; an unfinished task
     * is measured up to now, so its value keeps growing on each refresh.
     */
    private Double getDays(DynamicObject dynamicObject) {
        Date date = dynamicObject.getDate("senddate");
        Date finishDate = dynamicObject.getDate("finishdate");

        if (finishDate == null) {
            // 没结束，取当前日期。算截止到目前为止，共进行了多少天（保留一位小数）。
            finishDate = new Date();
        }
        Double days = null;

        if (date != null) {
            days = HeoDateOperationUtils.getOneDecimalDays(finishDate, date);
        }
        return days;
    }

    /**
     * A task with no current handler, or one outside the page the provider last loaded, is missing
     * from the map and yields null.
     */
    private String getDealPerson(DynamicObject dynamicObject, Map<Long, String> map) {
        Long id = dynamicObject.getLong("id");
        return map.get(id);
    }

    /**
     * 将被选中的已发起但未完成的协作任务进行撤销。
     */
    private void revocationOp() {
        //获取用户选择撤销的任务
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection rowCollection = listView.getSelectedRows();
        // Primary keys are cast to Long, so each selected row's key is expected to be a Long.
        long[] sendFids = rowCollection.stream().mapToLong(x -> (Long) x.getPrimaryKeyValue()).toArray();

        /**
         * 若用户没有选择待撤销的任务，则提示用户先进行选择。
         *
         * 若用户选择的任务全部不可撤销，则提示用户所操作的任务已经撤销。
         *
         * 若用户选择的任务部分不可撤销，则弹出确认页面展示可撤销与不可撤销的数量。
         */
        if (sendFids.length == 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择要撤销的任务！", "OnBrdCollInfolist_0", "hr-heo-formplugin", new Object[0]));
            return;
        }
        // The set is used only to name tasks in the error for a multi-row, all-non-revocable
        // selection.
        Set<String> revocationSet = SenCollabSelAsgnServiceHelper.revocationSize(sendFids);
        //不可撤销的fids
        List<String> revocationList = SenCollabSelAsgnServiceHelper.revocationFids(sendFids);
        //获取不可撤销的size
        int revocationSize = revocationList.size();
        //判断不可撤销的fids与选择任务集合的size是否相等
        boolean isRevocation = sendFids.length == revocationList.size();
        // A single non-revocable task is named by its own assignment name rather than by the set.
        if(isRevocation && 1 == sendFids.length){
            //不可撤销的fids等于选择任务集合，且选择任务集合为1
            String assignName = SenCollabSelAsgnServiceHelper.getDataById(sendFids[0], "assignment.name").getString("assignment.name");
            this.getView().showErrorNotification(assignName + ResManager.loadKDString("已撤销，不可重复撤销！", "OnBrdCollInfolist_1", "hr-heo-formplugin", new Object[0]));
        }else if(isRevocation && 1 != sendFids.length ){
            //不可撤销的fids等于选择任务集合，且选择任务集合不为1
            this.getView().showErrorNotification(revocationSet.toString() + ResManager.loadKDString("已撤销，不可重复撤销！", "OnBrdCollInfolist_1", "hr-heo-formplugin", new Object[0]));
        }else if (!isRevocation && 1 != sendFids.length && 0 != revocationSize) {
            //不可撤销的fids不等于选择任务集合，且选择任务集合不为1，且存在不可撤销的任务
            try {
                // Ids are turned into strings here because getAllDataByIds takes a string list,
                // while the custom parameters below send the long array as JSON.
                List<String> sendIdList = rowCollection.stream().map(x -> ((Long)x.getPrimaryKeyValue()).longValue() + "").collect(Collectors.toList());
                DynamicObject[] objects = SenCollabSelAsgnServiceHelper.getAllDataByIds(sendIdList);
                // The confirm page receives the counts, unit and titles, the Excel rows and
                // headers, and the form id it can go on to open. Its close returns through
                // closedCallBack under the action id set below.
                FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(sendFids.length + "",
                        sendFids.length - revocationSize + "",revocationSize + "",
                        ResManager.loadKDString("条", "OnBrdCollInfolist_2", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("协作任务执行撤销", "OnBrdCollInfolist_3", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("撤销", "OnBrdCollInfolist_4", "hr-heo-formplugin", new Object[0]),
                        ResManager.loadKDString("撤销excel详细信息", "OnBrdCollInfolist_5", "hr-heo-formplugin", new Object[0]),
                        getExportDataList(objects), this.getHeadDataList(),"heo_collabrevocation",
                        null,"revocationPage");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "revocation"));
                String sendIds = HRJSONUtils.toString(sendFids);
                formShowParameter.setCustomParam("selectedRowIds", sendIds);
                formShowParameter.setCustomParam("isExcute", "doIt");
                //传参可撤销任务个数
                formShowParameter.setCustomParam("canIds", sendFids.length - revocationSize + "");
                formShowParameter.setCustomParam("listSelectedRowCollection", HRJSONUtils.toString(rowCollection));
                //传参不可撤销任务集合（列表）
                formShowParameter.setCustomParam("dyObjs", HRJSONUtils.toString(revocationList));
                formShowParameter.setCaption(ResManager.loadKDString("撤销任务确认", "OnBrdCollInfolist_6", "hr-heo-formplugin", new Object[0]));
                this.getView().showForm(formShowParameter);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }else {
            //不可撤销的fids不等于选择任务集合，且选择任务集合为1或全部可撤销
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_collabrevocation");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            try {
                String sendIds = HRJSONUtils.toString(sendFids);
                // If serialising fails, the form still opens without selected ids; only the error
                // is logged.
                showParameter.setCustomParam("selectedRowIds", sendIds);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "revocation"));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 获得excel列表
     */
    private List<Map<String, Object>> getExportDataList(DynamicObject[] objects) {
        List<Map<String, Object>> exportdatalist = new ArrayList<>(objects.length);
        for (int i = 0; i < objects.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", objects[i].getString("onbrd.name"));
            map.put("phone", objects[i].getString("onbrd.mobile"));
            String email = HRStringUtils.isEmpty(objects[i].getString("onbrd.email")) ? "" :objects[i].getString("onbrd.email");
            map.put("email", email);
            map.put("department", objects[i].getString("onbrd.aadminorg.name"));
            String position = HRStringUtils.isEmpty(objects[i].getString("onbrd.ajob.name")) ? "" :objects[i].getString("onbrd.ajob.name");
            map.put("aposition", position);

            String job = HRStringUtils.isEmpty(objects[i].getString("onbrd.aposition.name")) ? "" :objects[i].getString("onbrd.aposition.name");
            map.put("ajob", job);
            map.put("assignment", objects[i].getString("assignment.name"));
            map.put("catalog", objects[i].getString("assignment.collabtype.name"));
            map.put("effectdate", HeoDateOperationUtils.formatYmdDate(objects[i].getDate("onbrd.effectdate")));
            String status = objects[i].getString("assignmentstatus");
            String isSucess = !"-1".equals(status) ? ResManager.loadKDString("是", "OnBrdCollInfolist_7", "hr-heo-formplugin", new Object[0])
                    : ResManager.loadKDString("否", "OnBrdCollInfolist_8", "hr-heo-formplugin", new Object[0]);
            String failReason = !"-1".equals(status) ? ""
                    : ResManager.loadKDString("该任务已撤销！", "OnBrdCollInfolist_9", "hr-heo-formplugin", new Object[0]);
            map.put("result", isSucess);
            map.put("reason", failReason);
            exportdatalist.add(map);
        }
        return exportdatalist;
    }

    /**
     * 获得excel表头
     */
    private List<HRExportHeadObject> getHeadDataList() {
        // The key order here sets the column order of the exported sheet, and each key must match
        // one used in getExportDataList.
        List<HRExportHeadObject> headdatalist = new ArrayList<>();
        headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "OnBrdCollInfolist_10", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("phone", ResManager.loadKDString("手机号", "OnBrdCollInfolist_11", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "OnBrdCollInfolist_12", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("department", ResManager.loadKDString("预入职部门", "OnBrdCollInfolist_13", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("aposition", ResManager.loadKDString("预入职职位", "OnBrdCollInfolist_14", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("ajob", ResManager.loadKDString("预入职岗位", "OnBrdCollInfolist_15", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("assignment", ResManager.loadKDString("协作任务", "OnBrdCollInfolist_16", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("catalog", ResManager.loadKDString("协作任务类别", "OnBrdCollInfolist_17", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期", "OnBrdCollInfolist_18", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("result", ResManager.loadKDString("是否可撤销", "OnBrdCollInfolist_19", "hr-heo-formplugin", new Object[0])));
        headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可撤销原因", "OnBrdCollInfolist_20", "hr-heo-formplugin", new Object[0])));
        return headdatalist;
    }

    /**
     * 界面弹窗关闭时
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The success message appears only when the revoke form returns "success"; other results
        // close quietly.
        if (actionId.equals("revocation") && "success".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功!", "OnBrdCollInfolist_21", "hr-heo-formplugin", new Object[0]));
        } else if (actionId.equals("revocationPage")) {
        }
        // The refresh runs for every dialog close, whatever its result, so rows revoked in the
        // dialog show their new state.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 默认过滤条件的设置
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        List<Object> defaultList = new ArrayList<>();
        // Each common filter column gets defaults from, in order of priority: jump parameters
        // naming this field, fixed task-status values on first entry, or WorkTableUtil. A break
        // stops the loop, so columns after it are left untouched.
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
            //跳转参数的值
            List<Object> paramList = (List<Object>) formShowParameter.getCustomParam("params_value");
            //跳转参数的键
            String paramsKey = (String) formShowParameter.getCustomParam("params_key");
            // A non-empty parameter list for a matching key wins outright and ends the loop.
            if (null != paramList && fieldName.equals(paramsKey) && paramList.size() > 0) {
                commFilter.setDefaultValues(paramList);
                break;
            } else if (paramsKey == null && "assignmentstatus".equals(fieldName)) {
                // The page cache key is unset on first entry and set to "false" after it, so only
                // the first load uses the fixed status values below; later loads defer to
                // WorkTableUtil.
                if ("false".equals(this.getPageCache().get("isFirst"))) {
                    WorkTableUtil.setPreEnrollListFilter(formShowParameter, commFilter);
                } else {
                    // 首次进入时任务状态的默认过滤值
                    defaultList.add("1");
                    defaultList.add("0");
                    defaultList.add("2");
                    commFilter.setDefaultValues(defaultList);
                    break;
                }
            } else {
                WorkTableUtil.setPreEnrollListFilter(formShowParameter, commFilter);
            }
        }
        // The flag is written after the loop, so the current load still counts as first entry and
        // later loads in the same page take the other path.
        if (isCustomAndInital() && this.getPageCache().get("isFirst") == null) {
            this.getPageCache().put("isFirst", "false");
        }
    }

    private boolean isCustomAndInital() {
        // True only while the first-entry flag is blank, meaning the flag has never been written
        // in this page cache.
        if (StringUtils.isNotBlank(this.getPageCache().get("isFirst"))) {
            return false;
        }
        return true;
    }
}
