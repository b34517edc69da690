/*
 * Runs the confirm-internship-entry dialog. Before binding, it sets the isagreement value, either
 * from the show parameter or from the internship record of a single selected person. After
 * binding, it shows either a count of the selected rows or bill details. Saving runs the parent
 * view's donothing_entry operation, telling it whether the call comes from a list (with the
 * selected ids) or from a bill, then refreshes the parent, reports the result there and closes.
 * Failures roll back the transaction.
 */
package kd.hr.heo.formplugin.web.internship;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.InternShipBillHelper;
import kd.hr.heo.business.factory.InternShipFactory;

/**
 * 实习入职
 *
 */
public class IntShpEntryPlugin extends HRDynamicFormBasePlugin {

	private static final Log logger = LogFactory.getLog(IntShpEntryPlugin.class);
	private static final String BTN_SAVE = "btn_save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BTN_SAVE});
	}

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String pageKey = model.getDataEntity().getDynamicObjectType().getName();
		List<Long> idList = new ArrayList<>();
		try {
			Object[] ids = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam("selectedRowIds"),
					Object[].class);
			for (Object id : ids) {
				idList.add(Long.valueOf(String.valueOf(id)));
			}
		} catch (IOException e1) {
			logger.error(e1);
		}

		boolean dataChanged = model.getDataChanged();
		// The count view is used only when the page is not heo_intconfentry and the selection is
		// not exactly one row. For example, three rows on another page show "3", while one row, or
		// any selection on heo_intconfentry, loads bill details. After a parse failure the list is
		// empty and shows "0".
		if (!"heo_intconfentry".equals(pageKey) && idList.size() != 1) {
			setInitDataByList(idList);
		} else {
			setInitDataByBill(idList);
		}
		// Restores the changed flag so that values written while filling the form do not count as
		// unsaved edits.
		if (!dataChanged) {
			model.setDataChanged(false);
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String pageKey = model.getDataEntity().getDynamicObjectType().getName();
		List<Long> idList = new ArrayList<>();
		try {
			Object[] ids = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam("selectedRowIds"),
					Object[].class);
			for (Object id : ids) {
				idList.add(Long.valueOf(String.valueOf(id)));
			}
		} catch (IOException e1) {
			logger.error(e1);
		}

		boolean dataChanged = model.getDataChanged();
		// The show parameter is used only on heo_intconfentry when it supplies isagreement; the
		// cast then unboxes it. In every other case, the value is read from the record only for a
		// single selection, and with several rows isagreement is left as it is.
		if (!"heo_intconfentry".equals(
				pageKey) || view.getFormShowParameter().getCustomParam("isagreement") == null) {
			if (idList.size() == 1) {
				HRBaseServiceHelper intShpHelper = new HRBaseServiceHelper("heo_empintshp");
				// Reads the isagreement value from the internship record whose person equals the
				// selected id.
				DynamicObject intShpDy = intShpHelper.queryOriginalOne("isagreement", new QFilter[]{
						new QFilter("person", "=", idList.get(0))
				});
				this.getModel().setValue("isagreement", intShpDy.getBoolean("isagreement"));
			}
		} else {
			boolean isAgreement =
					(boolean) view.getFormShowParameter().getCustomParam("isagreement");
			this.getModel().setValue("isagreement", isAgreement);
		}
		if (!dataChanged) {
			model.setDataChanged(false);
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Joins or starts a transaction; any exception rolls it back, is logged and shows a
		// failure notice, while the handle is always closed.
		TXHandle txHandle = TX.required();
		try {
			Control sControl = (Control) evt.getSource();
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Object[] ids = HRJSONUtils
					.cast(formShowParameter.getCustomParam("selectedRowIds"), Object[].class);

			if (sControl.getKey().equals(BTN_SAVE)) {
				clickSave(ids);
			}
		} catch (Exception e) {
			txHandle.markRollback();
			logger.error(e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("入职失败, 请稍后再试！", "IntShpEntryPlugin_0",
							"hr-heo-formplugin", new Object[0]));
			return;
		} finally {
			txHandle.close();
		}

	}


	private void clickSave(Object[] ids) throws Exception {
		IDataModel model = this.getModel();
		String pageKey = model.getDataEntity().getDynamicObjectType().getName();
		IFormView view = this.getView();
		// The parent's changed flag is taken before the operation and refresh, which can change
		// it, and is restored below when it was false.
		boolean isChanged = view.getParentView().getModel().getDataChanged();
		OperationResult operationResult;
		if ("heo_intconfentry".equals(pageKey)) {
			// From a list parent, the operation needs the selected ids; from a bill parent, only
			// the source marker is sent.
			if (view.getParentView() instanceof IListView) {
				OperateOption option = OperateOption.create();
				option.setVariableValue("opsource", "opresource_list");
				// Ids are turned into Long values and passed as a JSON string, so ["101","102"]
				// becomes [101,102].
				option.setVariableValue("opresource_pkids", HRJSONUtils
						.toString(Arrays.stream(ids)
								.map((id) -> Long.valueOf(String.valueOf(id))).collect(
										Collectors.toList())));
				operationResult = view.getParentView().invokeOperation("donothing_entry", option);
				// The parent is refreshed whether or not the operation succeeded.
				view.getParentView().invokeOperation("refresh");
			} else {
				OperateOption option = OperateOption.create();
				option.setVariableValue("opsource", "opresource_bill");
				operationResult = view.getParentView().invokeOperation("donothing_entry", option);
				view.getParentView().invokeOperation("refresh");
			}
		} else {
			//列表
			OperateOption option = OperateOption.create();
			option.setVariableValue("opsource", "opresource_list");
			option.setVariableValue("opresource_pkids", HRJSONUtils
					.toString(Arrays.stream(ids)
							.map((id) -> Long.valueOf(String.valueOf(id)))
							.collect(Collectors.toList())));
			operationResult = view.getParentView().invokeOperation("donothing_entry", option);
			view.getParentView().invokeOperation("refresh");
		}

		if (!isChanged) {
			view.getParentView().getModel().setDataChanged(false);
		}
		// On failure, the parent shows the operation's own message instead of a fixed text.
		if (operationResult.isSuccess()) {
			view.getParentView().showSuccessNotification(
					ResManager.loadKDString("确认入职成功！", "IntShpEntryPlugin_1",
							"hr-heo-formplugin", new Object[0]));
		} else {
			view.getParentView().showErrorNotification(operationResult.getMessage());
		}

		view.sendFormAction(view.getParentView());
		// The dialog closes after both success and failure.
		view.close();
	}

	/**
	 * 列表页初始化设置信息
	 *
	 * @param idList 已选择的数据
	 */
	private void setInitDataByList(List<Long> idList) {
		// Shows how many rows were selected.
		Label personCountLbl = (Label) this.getControl("personcount");
		personCountLbl.setText(String.valueOf(idList.size()));
	}

	/**
	 * 单据界面初始化设置信息
	 *
	 * @param idList 已选择的数据
	 */
	private void setInitDataByBill(List<Long> idList) {
		// Delegates to the factory-provided bill helper, which receives this view and the selected
		// ids.
		InternShipBillHelper intShpBillHelper = InternShipFactory.getIntShpBillHelper();
		intShpBillHelper.setEntryInfo(this.getView(), idList);
	}

}
