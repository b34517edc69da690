/*
 * List plugin for the onboarding-handling page, where pre-enrolled people are filtered, opened in
 * their enroll bill, terminated or sent for collaboration. The list's rows come from
 * PreEnrollRegisterDataProvider and are limited to one set of pre-enroll states. Each of the four
 * operations is handled in afterDoOperation only after the platform reports success, and it then
 * routes to a detail page, a modal or a batch confirm page. Bills that are already open are
 * tracked in the page cache under "pageId" plus the person id, and closedCallBack clears that
 * entry. Batch actions classify each selected record as IS or NOT and hand the counts and an
 * export sheet to ConfirmPageUtil.
 */
package kd.hr.heo.formplugin.web.processing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.PreOeStateServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.service.DisposeBPState;
import kd.hr.heo.common.checkenum.IsNotEnum;
import kd.hr.heo.common.constants.PreoebpstateConstants;
import kd.hr.heo.common.util.ConfirmPageUtil;
import kd.hr.heo.formplugin.web.register.PreEnrollRegisterDataProvider;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * 入职办理列表插件
 */
public class EnrollProceduresList extends HRDataBaseList {

	/**
	 * Used for failures while serialising ids or calling services, and for the in-service check
	 * trace; these failures are logged, not shown to the user.
	 */
	private static final Log logger = LogFactory.getLog(EnrollProceduresList.class);

	/**
	 * Operation keys compared with AfterDoOperationEventArgs.getOperateKey(); isNeedAuthCheck
	 * lists these four, and afterDoOperation handles no other key.
	 */
	private static final String OP_HANDLE = "handle";

	private static final String OP_SENDCOLLA = "sendcolla";

	private static final String OP_TERMINATE = "terminate";

	private static final String OP_OVERVIEW = "collaoverview";

	/**
	 * Narrows every list query to records whose preenrollstatus id is in the set returned by
	 * PreOeStateServiceHelper for code "1030". The super call runs first, so the base class's
	 * filters are kept and this one is added to them.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Long[] preEnrollStatusArray = PreOeStateServiceHelper.getPreOeState("1030");
		e.getQFilters().add(new QFilter("preenrollstatus.id", "in", preEnrollStatusArray));
	}

	@Override
	public void afterBindData(EventObject args) {
		super.afterBindData(args);
		this.getView().getControl("collabstatus");
	}

    /**
     * Sets default values on the common filter columns. If the list was opened with
     * "params_key"/"params_value", the column whose field name matches params_key gets those
     * values and the loop stops, so later columns are not processed. With no params_key, the
     * preenrollstatus column defaults to codes "1060" and "1070" until the page cache holds
     * isFirst = "false". Every column that is reached is also passed to WorkTableUtil.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		List<Object> defaultList = new ArrayList<>();
		for (FilterColumn listFilter : listFilterColumns) {
			CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
			String fieldName = commFilter.getFieldName();
			// Re-read from the form parameter on each iteration; the values do not depend on the
			// column.
			ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			List<Object> paramList = (List<Object>) formShowParameter.getCustomParam("params_value");
			String paramsKey = (String) formShowParameter.getCustomParam("params_key");
			// An empty params_value list is treated like no value, so the column falls through to
			// the default and WorkTableUtil handling below.
			if (fieldName.equals(paramsKey) && null != paramList && paramList.size() > 0) {
				commFilter.setDefaultValues(paramList);
				break;
			}
			// 如果不是自定义视图，那么初始化默认过滤条件
			if (paramsKey == null && "preenrollstatus.preenrollstatusid".equals(fieldName)) {
				// Marks the first init; storing "false" stops later inits from reapplying these
				// defaults over what the user picked.
				if (!"false".equals(this.getPageCache().get("isFirst"))) {
					defaultList.add("1060");
					defaultList.add("1070");
					commFilter.setDefaultValues(defaultList);
				}
			}
			WorkTableUtil.setEnrollProceduresListFilter(formShowParameter, commFilter);
		}
		if (this.isCustomAndInital() && this.getPageCache().get("isFirest") == null) {
			this.getPageCache().put("isFirst", "false");
		}
	}

	/**
	 * True only while the page cache has no non-blank "isFirst" entry, i.e. before the first
	 * filter init has been recorded.
	 */
	private boolean isCustomAndInital() {
		if (StringUtils.isNotBlank(this.getPageCache().get("isFirst"))) {
			return false;
		}
		return true;
	}

	/**
	 * Double-clicking a row opens that person's enroll bill. The row's primary key is parsed as a
	 * long, so it must be numeric.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
		String personId = listSelectedRow.getPrimaryKeyValue().toString();
		String personName = EnrollPersonInfoServiceHelper.getPersonName(Long.parseLong(personId));
		openEnrollBillPage(personId, personName);
	}

	/**
	 * Opens heo_enrollhandlebill in a new main tab for one person, with the person id as the
	 * "person" custom param. Before opening, it stores this list page's own id under
	 * "pageId"+personId. A later call for the same person finds that entry equal to the current
	 * page id, shows the "already open" confirm and returns. The entry is removed in
	 * closedCallBack when the bill returns the id with action "callback_pageid".
	 */
	private void openEnrollBillPage(String personId, String personName) {
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String getPageId = this.getPageCache().get("pageId" + personId);
		if (!StringUtils.isEmpty(getPageId)) {
			if (getPageId.equals(formShowParameter.getPageId())) {
				ConfirmCallBackListener close = new ConfirmCallBackListener("close");
				this.getView().showConfirm(
						ResManager.loadKDString("该页面已打开，请勿重复点击", "EnrollProceduresList_0", "hr-heo-formplugin"),
						MessageBoxOptions.OKCancel, close);
				return;
			}
		}
		String enrollStatus = EnrollPersonInfoServiceHelper.getEnrollStatus(Long.parseLong(personId));
		// Status "-1" and "2" are labelled terminated and enrolled in this class's export, so such
		// bills open read-only; any other status, including null, opens in edit mode.
		OperationStatus op = OperationStatus.EDIT;
		if (HRStringUtils.equals(enrollStatus, "-1") || HRStringUtils.equals(enrollStatus, "2")) {
			op = OperationStatus.VIEW;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("heo_enrollhandlebill");
		showParameter.setStatus(op);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("person", personId);
		showParameter.setCaption(
				ResManager.loadKDString("入职单据", "EnrollProceduresList_1", "hr-heo-formplugin") + " - " + personName);
		showParameter.setCloseCallBack(new CloseCallBack(this, "callback_pageid"));
		String pageId = formShowParameter.getPageId();
		IPageCache cache = this.getPageCache();
		cache.put("pageId" + personId, pageId);
		this.getView().showForm(showParameter);
	}

	/**
	 * Runs after one of the four operations. It acts only when the key is one of OP_* and the
	 * OperationResult exists and succeeded, so a failed or cancelled operation opens nothing.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// 指定操作成功后才处理
		OperationResult operationResult = e.getOperationResult();
		if (isNeedAuthCheck(operateKey) && operationResult != null && operationResult.isSuccess()) {

			IListView listview = (IListView) this.getView();
			ListSelectedRowCollection selectedRows = listview.getSelectedRows();
			switch (operateKey) {
			// Handling requires exactly one selected row; zero or several rows give an error
			// notification.
			case OP_HANDLE:
				if (selectedRows.size() <= 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要办理入职的人员！",
							"EnrollProceduresList_2", "hr-heo-formplugin"));
					return;
				}
				if (selectedRows.size() > 1) {
					this.getView().showErrorNotification(ResManager.loadKDString("一次只能为一个预入职人员办理入职！",
							"EnrollProceduresList_3", "hr-heo-formplugin"));
					return;
				}
				// The size checks above leave exactly one row, so this loop opens one bill.
				for (ListSelectedRow listSelectedRow : selectedRows) {
					String personId = listSelectedRow.getPrimaryKeyValue().toString();
					String personName = EnrollPersonInfoServiceHelper.getPersonName(Long.parseLong(personId));
					openEnrollBillPage(personId, personName);
				}
				break;
			case OP_TERMINATE:
				if (selectedRows.size() <= 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要终止入职的人员！",
							"EnrollProceduresList_4", "hr-heo-formplugin"));
					return;
				}

				breakUp(selectedRows);

				break;
			case OP_SENDCOLLA:
				sendCollab(selectedRows);

				break;
			case OP_OVERVIEW:
				// Opens heo_onbrdcollinfolist with "enrollid" set to the JSON array of selected
				// primary keys, e.g. keys 101 and 102 give "[101,102]". An empty selection gives
				// an empty array.
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setBillFormId("heo_onbrdcollinfolist");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The cast to long unboxes the primary key, so keys must be Long values.
				long[] enrollFids = selectedRows.stream().mapToLong(x -> (long) x.getPrimaryKeyValue()).toArray();
				try {
					String enrollIds = HRJSONUtils.toString(enrollFids);
					showParameter.setCustomParam("enrollid", enrollIds);
				} catch (IOException ex) {
					logger.error(ex);
				}
				this.getView().showForm(showParameter);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Lists the operation keys that afterDoOperation acts on.
	 */
	private boolean isNeedAuthCheck(String operateKey) {
		// 只有指定操作进行权限控制
		return OP_HANDLE.equals(operateKey) || OP_OVERVIEW.equals(operateKey) || OP_SENDCOLLA.equals(operateKey)
				|| OP_TERMINATE.equals(operateKey);
	}

	/**
	 * 
	 * <p>
	 * 描述: 设置终止入职
	 * </p>
	 *
	 */
	public void breakUp(ListSelectedRowCollection selectedRows) {

		Boolean flag = false;
		// 所有预入职数据
		DynamicObject[] objects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
		// Holds the reason of the last unfit record seen; it is the text shown when the whole
		// selection is rejected.
		String message = "";
		int nofitperson = 0;
		// 可终止的数据
		ListSelectedRowCollection fitSelects = (ListSelectedRowCollection) selectedRows.clone();
		HashMap<String, IsNotEnum> isBreakUp = new HashMap<>();
		HashMap<String, Object> isBreakUpReason = new HashMap<>();
		for (DynamicObject dynamicObject : objects) {
			boolean isEnd = HRStringUtils.equals(dynamicObject.getString("enrollstatus"), "-1");
			if (isEnd || HRStringUtils.equals(dynamicObject.getString("enrollstatus"), "2")) {
				// flag=isEnd ;{true:终止}||{false: 完成}
				message = isEnd
						? ResManager.loadKDString("已选人员入职流程已终止，不可重复终止！", "EnrollProceduresList_5",
								"hr-heo-formplugin")
						: ResManager.loadKDString("已选人员入职流程已完成，不可终止！", "EnrollProceduresList_6",
								"hr-heo-formplugin");
				flag = true;
				nofitperson++;
				fitSelects.remove(new ListSelectedRow(dynamicObject.get("id")));
				isBreakUp.put(dynamicObject.getString("id"), IsNotEnum.NOT);
				isBreakUpReason.put(dynamicObject.getString("id"), message);

			} else {
				isBreakUp.put(dynamicObject.getString("id"), IsNotEnum.IS);
			}
		}
		try {
			// A single selection skips the confirm page. flag is set only when that one record was
			// unfit.
			if (selectedRows.size() == 1) {
				if (flag) {
					this.getView().showErrorNotification(message);
					return;
				}
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
				formShowParameter.setFormId("heo_breakuponbrd");
				// Passes all selected ids; this branch is reached only when the single record was
				// fit.
				formShowParameter.setCustomParam("selectedRowIds",
						HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));
				this.getView().showForm(formShowParameter);
			} else if (nofitperson != selectedRows.size()) {
				String allPerson = HRJSONUtils.toString(selectedRows.size());
				String fitPerson = HRJSONUtils.toString(selectedRows.size() - nofitperson);
				String noFitPerson = HRJSONUtils.toString(nofitperson);
				List<Map<String, Object>> exportDataList = getTemplateExportDataList(objects, isBreakUp, isBreakUpReason);
				List<HRExportHeadObject> headDataList = getBreakUpHeadDataList();
				FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(allPerson, fitPerson, noFitPerson, ResManager.loadKDString("人", "EnrollProceduresList_7", "hr-heo-formplugin"), ResManager.loadKDString("终止入职", "EnrollProceduresList_8", "hr-heo-formplugin"), ResManager.loadKDString("操作终止", "EnrollProceduresList_9", "hr-heo-formplugin"), ResManager.loadKDString("终止入职excel详情", "EnrollProceduresList_10", "hr-heo-formplugin"), exportDataList, headDataList, "heo_breakuponbrd",null, "heo_onbrdbill");
				formShowParameter.setCaption(ResManager.loadKDString("终止入职确认", "EnrollProceduresList_11", "hr-heo-formplugin"));
				formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(fitSelects.getPrimaryKeyValues()));
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));
				this.getView().showForm(formShowParameter);

			} else {
				this.getView().showErrorNotification(message);
			}

		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * Handles hyperlink clicks in the list for three columns, and cancels the default link action
	 * for each. "collabstatus" opens a modal heo_onbrdcollabasgntips for the focused row. "name"
	 * opens the enroll bill. "button" hands the focused record to DisposeBPState with the caption
	 * "入职单据-" plus the name. Clicks on other fields keep their default behaviour.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if (StringUtils.equals("collabstatus", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			IListView listview = (IListView) this.getView();
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("heo_onbrdcollabasgntips");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("selectedRowIds", listview.getFocusRowPkId());
			showParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdcollabasgntips"));
			this.getView().showForm(showParameter);
		} else if (HRStringUtils.equals("name", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			IListView listview = (IListView) this.getView();
			// The cast requires the focused primary key to be a Long.
			Long personId = (Long) listview.getFocusRowPkId();
			String personName = EnrollPersonInfoServiceHelper.getPersonName(personId);
			openEnrollBillPage(personId.toString(), personName);
		}else if(StringUtils.equals("button", args.getHyperLinkClickEvent().getFieldName()) ) {
			//可提示列
			args.setCancel(true);
			IListView listview = (IListView) this.getView();
			DynamicObject object = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(listview.getFocusRowPkId().toString()));
			Object[] rowPkIds= {listview.getFocusRowPkId()};
			// Any exception from DisposeBPState is caught and logged at debug level, so the click
			// ends without a message to the user.
			try {
				DisposeBPState.DisposeBPOperationType(object,rowPkIds,this,this.getView(),false,ResManager.loadKDString("入职单据-", "EnrollProceduresList_37", "hr-heo-formplugin")+object.getString("name"));
			} catch (Exception e) {
				logger.debug(e.getMessage());
			}

		}
	}

	/**
	 * Prepares the send-collaboration flow for the selected people. An empty selection, or one
	 * larger than PreoebpstateConstants.MAX_SIZE, is rejected before any record is loaded. Each
	 * record is flagged IS or NOT in isSendCollab, with a reason for NOT. fitPerson and
	 * noFitPerson count the two groups.
	 */
	private void sendCollab(ListSelectedRowCollection selectedRows) {
		if (selectedRows.size() <= 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择要发起协作的人员！",
					"EnrollProceduresList_12", "hr-heo-formplugin"));
			return;
		}
		if (selectedRows.size() > PreoebpstateConstants.MAX_SIZE) {
			this.getView().showErrorNotification(ResManager.loadKDString("一次最多选择1000人发送协助！",
					"EnrollProceduresList_13", "hr-heo-formplugin"));
			return;
		}
		Integer fitPerson = 0;
		Integer noFitPerson = 0;
		HashMap<String, IsNotEnum> isSendCollab = new HashMap<>();
		HashMap<String, Object> isSendCollabReason = new HashMap<>();
		DynamicObject[] dynamicObjects = PreEnrollServiceHelper.getPreEenrollInfo(selectedRows.getPrimaryKeyValues());
		List<Long> personList = new ArrayList<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Status "-1" marks the flow as ended, so the record is NOT; the comparison calls
			// equals on the field value itself.
			if (dynamicObject.getString("enrollstatus").equals("-1")) {
				noFitPerson++;
				isSendCollab.put(dynamicObject.getString("id"), IsNotEnum.NOT);
				isSendCollabReason.put(dynamicObject.getString("id"),
						ResManager.loadKDString("已选人员入职流程已结束，不可发送协作！", "EnrollProceduresList_14",
								"hr-heo-formplugin"));
			} else {
				// People already enrolled ("2") are checked against the hers service for the
				// current date; a bill whose person is no longer in service is marked NOT with a
				// departure reason.
				if (dynamicObject.getString("enrollstatus").equals("2")) {
					//校验人员的任职状态是否在职
					try {
						// The list is reused to check one person per call, so clearing it keeps
						// earlier persons out of this check.
						personList.clear();
						personList.add(dynamicObject.getLong("aperson"));
						@SuppressWarnings("unchecked")
						Map<Long, Boolean> personMap = (Map<Long, Boolean>) HRMServiceHelper.invokeBizService("hr", "hers", "IHERSService", "batchValidatePerInService", new Object[]{personList, new Date()});
						logger.error(personMap.toString());
						// Every false entry flags the bill NOT and adds to noFitPerson; the reason
						// text says the person has left.
						for (Map.Entry<Long, Boolean> entry : personMap.entrySet()) {
							logger.error("entry.getKey()" + entry.getKey() + "entry.getValue" + entry.getValue());
							if (!entry.getValue()) {
								isSendCollab.put(dynamicObject.getString("id"), IsNotEnum.NOT);
								isSendCollabReason.put(dynamicObject.getString("id"),
										ResManager.loadKDString("已选人员已离职，不可发送协作！", "EnrollProceduresList_15",
												"hr-heo-formplugin"));
								noFitPerson++;
								logger.error("noFitPerson" + noFitPerson + "fitPerson" + fitPerson);
							}
						}
					} catch (Exception e1) {
						logger.error(e1.getMessage());
					}
				}
				// putIfAbsent adds IS and counts the record as fit only when no NOT flag was set
				// above. Example: statuses "-1", "2" (not in service) and "1" give fitPerson 1 and
				// noFitPerson 2.
				if (isSendCollab.putIfAbsent(dynamicObject.getString("id"), IsNotEnum.IS) == null) {
					fitPerson++;
				}
			}
		}
		if (fitPerson > 0) {
			// One loaded record goes straight to a form. If it already has send assignments,
			// heo_sendcollabaffirm opens modally; otherwise heo_sendcollab opens in a new tab. The
			// page name doubles as the close-callback action id.
			if (dynamicObjects.length <= 1) {
				DynamicObject[] asgns = SendCollabAsgnServiceHelper.getSendAsgns(selectedRows.getPrimaryKeyValues());
				String page = "";
				FormShowParameter showParameter = new FormShowParameter();
				if (asgns.length > 0) {
					page = "heo_sendcollabaffirm";
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
				} else {
					page = "heo_sendcollab";
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				}
				showParameter.setFormId(page);
				try {
					showParameter.setCustomParam("selectedRowIds",
							HRJSONUtils.toString(selectedRows.getPrimaryKeyValues()));
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
				showParameter.setCloseCallBack(new CloseCallBack(this, page));
				this.getView().showForm(showParameter);
			} else {
				// Several records open a confirm page showing the counts, the export sheet and the
				// isSendCollab flags. These are passed to ConfirmPageUtil together with the
				// handler class name SendCollabShowPage and the key "allSendCollab".
				List<Map<String, Object>> exportDataList = getTemplateExportDataList(dynamicObjects, isSendCollab, isSendCollabReason);
				List<HRExportHeadObject> headDataList = getSendCollabHeadDataList();
				FormShowParameter formShowParameter = ConfirmPageUtil.getConfirmPage(String.valueOf(dynamicObjects.length), String.valueOf(fitPerson), String.valueOf(noFitPerson), ResManager.loadKDString("人", "EnrollProceduresList_7", "hr-heo-formplugin"), ResManager.loadKDString("发送协作确认", "EnrollProceduresList_16", "hr-heo-formplugin"), ResManager.loadKDString("发送协作", "EnrollProceduresList_17", "hr-heo-formplugin"), ResManager.loadKDString("批量发送协作", "EnrollProceduresList_18", "hr-heo-formplugin"), exportDataList, headDataList, "kd.hr.heo.formplugin.web.processing.SendCollabShowPage", "allSendCollab", isSendCollab);
				formShowParameter.setCaption(ResManager.loadKDString(" 发送协作确认", "EnrollProceduresList_19", "hr-heo-formplugin"));
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdbill"));
				this.getView().showForm(formShowParameter);
			}
		} else {
			// Reached when no record was counted as fit.
			this.getView().showErrorNotification(ResManager.loadKDString("已选人员入职流程已结束，不可发送协作！",
					"EnrollProceduresList_14", "hr-heo-formplugin"));
		}
	}

	/**
	 * Runs when a child form closes. For heo_sendcollabaffirm or heo_confirm, a non-null Object[]
	 * return value is taken as the ids to send, and heo_sendcollab opens for them. For
	 * callback_pageid, the returned string is the person id whose "pageId" cache entry is removed,
	 * so that bill can be opened again. The list is refreshed after every callback.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		IListView listview = (IListView) this.getView();
		if (StringUtils.equals(e.getActionId(), "heo_sendcollabaffirm")
				|| StringUtils.equals(e.getActionId(), "heo_confirm")) {
			Object[] returnData = (Object[]) e.getReturnData();
			if (returnData != null) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("heo_sendcollab");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				try {
					showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(returnData));
				} catch (IOException e1) {
					logger.error(e1);
				}
				showParameter.setCloseCallBack(new CloseCallBack(this, "heo_sendcollab"));
				this.getView().showForm(showParameter);

			}
		}
		if (StringUtils.equals(e.getActionId(), "callback_pageid")) {
			String enrollId = (String) e.getReturnData();
			IPageCache cache = this.getPageCache();
			cache.remove("pageId" + enrollId);
		}
		listview.refresh();
	}

	/**
	 * Appends the "button" tips column. Its field name is what billListHyperLinkClick matches.
	 */
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> columns = args.getListColumns();
		ListColumn colText = createListColumn("button",ResManager.loadKDString("小k提示", "EnrollProceduresList_20", "hr-heo-formplugin"), 1);
		columns.add(colText);
	}

	/**
	 * Builds a hyperlink column that uses the same key for key, list field key and field name;
	 * colIndex becomes its sequence. Only the tip content and type are set on the tips.
	 */
	private ListColumn createListColumn(String key, String caption, int colIndex){
		ListColumn col = new ListColumn();
		col.setCaption(new LocaleString(caption));
		col.setKey(key);
		col.setListFieldKey(key);
		col.setFieldName(key);
		col.setSeq(colIndex);
		col.setVisible(11);
		col.setHyperlink(true);
		//只需要设置tips的内容，样式无需传输控制。
		Tips tips = new Tips();
		tips.setContent(new LocaleString(ResManager.loadKDString("根据当前状态智能建议下一步操作。","EnrollProceduresList_21",  "hr-heo-formplugin")));
		tips.setType("text");
		col.setCtlTips(tips);
		return col;
	}


	/**
	 * Replaces the default list data provider, so the rows shown in this list come from
	 * PreEnrollRegisterDataProvider.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new PreEnrollRegisterDataProvider());
	}

	/**
	 * Builds one export row per record, with keys matching the head lists below. Precondition:
	 * isFlag holds an entry for every record id; breakUp and sendCollab fill one for each record
	 * they load. Status "1", "2" and "-1" get localized labels, and any other status leaves the
	 * enrollstatus key absent. The reason is filled only when the flag's code is 0; otherwise it
	 * is an empty string.
	 */
	private List<Map<String, Object>> getTemplateExportDataList(DynamicObject[] dynamicObjects, HashMap<String, IsNotEnum> isFlag, HashMap<String, Object> reason){
		List<Map<String, Object>> exportdatalist = new ArrayList<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			Map<String, Object> map = new HashMap<>();
			map.put("name", dynamicObject.getString("name"));
			map.put("mobile", dynamicObject.getString("mobile"));
			map.put("email", dynamicObject.getString("email"));
			map.put("aadminorg.name", dynamicObject.getString("aadminorg.name"));
			map.put("aposition.name", dynamicObject.getString("aposition.name"));
			map.put("ajob.name", dynamicObject.getString("ajob.name"));
			// Dates are formatted as year-month-day, e.g. "2024-03-01".
			map.put("effectdate", HRDateTimeUtils.format(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
			map.put("isflag",isFlag.get(dynamicObject.getString("id")).getValue());
			switch (dynamicObject.getString("enrollstatus")) {
				case "1":
					map.put("enrollstatus", ResManager.loadKDString("待入职", "EnrollProceduresList_22", "hr-heo-formplugin"));
					break;
				case "2":
					map.put("enrollstatus", ResManager.loadKDString("已入职", "EnrollProceduresList_23", "hr-heo-formplugin"));
					break;
				case "-1":
					map.put("enrollstatus", ResManager.loadKDString("终止入职", "EnrollProceduresList_8", "hr-heo-formplugin"));
					break;
				default:
					break;
			}
			map.put("preenrollstatus.statusname",
					dynamicObject.getString("preenrollstatus.statusname"));

			if (isFlag.get(dynamicObject.getString("id")).getCode()==0){
				map.put("reason",reason.get(dynamicObject.getString("id")));
			}else {
				map.put("reason","");
			}
			exportdatalist.add(map);
		}
		return exportdatalist;
	}

	/**
	 * Base columns plus the can-send flag and its reason; the keys "isflag" and "reason" must
	 * match getTemplateExportDataList.
	 */
	private List<HRExportHeadObject> getSendCollabHeadDataList() {
		List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
		headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可发起协作", "EnrollProceduresList_24", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可发起原因", "EnrollProceduresList_25", "hr-heo-formplugin")));
		return headdatalist;
	}

	/**
	 * Same base columns with the can-terminate flag and reason captions used by breakUp.
	 */
	private List<HRExportHeadObject> getBreakUpHeadDataList() {
		List<HRExportHeadObject> headdatalist = getBaseHeadDataList();
		headdatalist.add(new HRExportHeadObject("isflag", ResManager.loadKDString("是否可终止", "EnrollProceduresList_26", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("不可终止原因", "EnrollProceduresList_27", "hr-heo-formplugin")));
		return headdatalist;
	}

	/**
	 * Returns a new mutable list of the nine shared export columns, which each caller extends with
	 * its own two columns.
	 */
	private List<HRExportHeadObject> getBaseHeadDataList() {
		List<HRExportHeadObject> headdatalist = new ArrayList<>();
		headdatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "EnrollProceduresList_28", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("mobile", ResManager.loadKDString("手机号", "EnrollProceduresList_29", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("email", ResManager.loadKDString("邮箱", "EnrollProceduresList_30", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("aadminorg.name", ResManager.loadKDString("预入职部门", "EnrollProceduresList_31", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("aposition.name", ResManager.loadKDString("预入职岗位", "EnrollProceduresList_32", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("ajob.name", ResManager.loadKDString("预入职职位", "EnrollProceduresList_33", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("effectdate", ResManager.loadKDString("预入职日期", "EnrollProceduresList_34", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("enrollstatus", ResManager.loadKDString("入职状态", "EnrollProceduresList_35", "hr-heo-formplugin")));
		headdatalist.add(new HRExportHeadObject("preenrollstatus.statusname", ResManager.loadKDString("预入职跟踪状态", "EnrollProceduresList_36", "hr-heo-formplugin")));
		return headdatalist;
	}
}
