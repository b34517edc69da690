/*
 * Runs a dialog that changes the entry date of the selected internship bills, opened either from a
 * bill page (page key heo_intchgentry) or from a list. On open it reads the selectedRowIds show
 * parameter and either fills bill details through InternShipBillHelper or shows how many rows were
 * picked; on the list variant, choosing a new date reveals two hidden panels that echo it. Saving
 * runs inside a transaction: it checks the new date, then writes it to the bills, the matching
 * internship records and, for some bills, the history rows reached through their events. Any
 * exception rolls all of these writes back.
 */
package kd.hr.heo.formplugin.web.internship;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.InternShipBillHelper;
import kd.hr.heo.business.factory.InternShipFactory;

/**
 * 实习入职变更
 *
 */
public class IntShpChgEntryPlugin extends HRDynamicFormBasePlugin {

	private static final Log logger = LogFactory.getLog(IntShpChgEntryPlugin.class);
	private static final String BTN_SAVE = "btn_save";
	private static final String FIELD_NEWEFFECTDATE = "neweffectdate";

	/**
	 * 修改入职日期时需同步修改开始日期的历史数据实体
	 */
	private static final String[] changeEntity = {"hers_employeehis", "hers_cmpemphis", "hers_depemphis",
			"hers_empposorgrelhis", "hers_emporgrelallhis", "hers_empentrelhis",
			"hers_empjobrelhis"};

	/**
	 * Registers the save button so that click is called when it is pressed.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BTN_SAVE});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// TX.required joins the running transaction or starts one, so every update made in
		// clickSave commits or rolls back together; the handle is closed in finally on every path.
		TXHandle txHandle = TX.required();
		try {
			Control sControl = (Control) evt.getSource();
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// The cast can throw IOException, which the catch below treats like any other failure.
			Object[] ids = HRJSONUtils
					.cast(formShowParameter.getCustomParam("selectedRowIds"), Object[].class);

			if (sControl.getKey().equals(BTN_SAVE)) {
				clickSave(ids);
			}
		} catch (Exception e) {
			// Rolling back before close discards any bill, internship or history rows that
			// clickSave had already updated before the failure.
			txHandle.markRollback();
			logger.error(e);
			this.getView().showErrorNotification(ResManager
					.loadKDString("变更日期失败, 请稍后再试！", "IntShpChgEntryPlugin_0", "hr-heo-formplugin",
							new Object[0]));
			this.getView().sendFormAction(this.getView().getParentView());
			return;
		} finally {
			txHandle.close();
		}

	}

	/**
	 * The selected ids are read as Long values, whatever number or text type the JSON gives them.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		try {
			String pageKey = model.getDataEntity().getDynamicObjectType().getName();
			Object[] ids = HRJSONUtils.cast(view.getFormShowParameter().getCustomParam("selectedRowIds"),
					Object[].class);
			List<Long> idList = new ArrayList<>(ids.length);
			for (Object id : ids) {
				idList.add(Long.valueOf(String.valueOf(id)));
			}
			// Only the bill variant loads full details; the list variant just shows a count.
			if ("heo_intchgentry".equals(pageKey)) {
				// The helper writes into the model, so the earlier changed flag is captured and
				// restored when it was false; the form then does not count these initial values as
				// unsaved edits.
				boolean dataChanged = model.getDataChanged();
				// 单据初始化界面信息
				setInitDataByBill(idList);
				if (!dataChanged) {
					model.setDataChanged(false);
				}
			} else {
				// 列表页
				setInitDataByList(idList);
			}
		} catch (IOException e1) {
			// A parse failure is only logged, and the panels below are still hidden.
			logger.error(e1);
		}
		//隐藏面板
		view.setVisible(Boolean.FALSE, "hidepanel1", "hidepanel2");

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String pageKey = model.getDataEntity().getDynamicObjectType().getName();
		String name = e.getProperty().getName();
		// Only the list variant reacts to the new date; on the bill variant this handler does
		// nothing.
		if (FIELD_NEWEFFECTDATE.equals(name) && !"heo_intchgentry".equals(pageKey)) {
			// Clearing the date hides the panels again, so they show only while a date is set.
			if (model.getValue("neweffectdate") == null) {
				view.setVisible(Boolean.FALSE, "hidepanel1", "hidepanel2");
			} else {
				Date newEffectDate = (Date) model.getValue("neweffectdate");
				view.setVisible(Boolean.TRUE, "hidepanel1", "hidepanel2");
				Label effectDateLbl = (Label) this.getControl("lbl_effectdate");
				effectDateLbl.setText(HRDateTimeUtils.format(newEffectDate, "yyyy-MM-dd"));
			}
		}
	}

	private void clickSave(Object[] ids) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		Date newEffectDate = (Date) model.getValue("neweffectdate");
		HRBaseServiceHelper billHelper = new HRBaseServiceHelper("heo_intshpbill");
		HRBaseServiceHelper intShpHelper = new HRBaseServiceHelper("heo_empintshp");
		String billSelect = "effectdate,enrollstatus,modifier,modifytime";
		String intShpSelect = "person,startdate,expectenddate,intshplength";
		DynamicObject[] billDys =
				billHelper.query(billSelect, new QFilter[]{new QFilter("id", "in", ids)});
		DynamicObject[] intShpDys =
				intShpHelper.query(intShpSelect, new QFilter[]{new QFilter("person", "in", ids)});
		DynamicObjectCollection intShpCollection = new DynamicObjectCollection();
		Collections.addAll(intShpCollection, intShpDys);
		// Takes the earliest expected end date across all matched records. For example, with end
		// dates on days 10 and 20, a new date on day 15 is rejected, while day 10 passes because
		// the test below is a strict "later than".
		DynamicObject intShpDyDate = intShpCollection.stream()
				.min(Comparator.comparing(dy -> dy.getDate("expectenddate"))).orElse(null);
		// With no internship record found, the method returns without saving anything and leaves
		// the dialog open.
		if (intShpDyDate == null) {
			return;
		}
		Date minExpectEnddate = intShpDyDate.getDate("expectenddate");
		if (newEffectDate.getTime() > minExpectEnddate.getTime()) {
			view.showErrorNotification(ResManager
					.loadKDString("入职日期不可晚于实习结束日期！", "IntShpChgEntryPlugin_1", "hr-heo-formplugin",
							new Object[0]));
			return;
		}
		// The "same as before" check runs only when a single row is selected; with several rows,
		// bills that already have the new date are still rewritten.
		if (ids.length == 1) {
			Date effectdate = billDys[0].getDate("effectdate");
			if (effectdate.compareTo(newEffectDate) == 0) {
				view.showErrorNotification(ResManager
						.loadKDString("变更后的入职日期不可等于原入职日期！", "IntShpChgEntryPlugin_2", "hr-heo-formplugin",
								new Object[0]));
				return;
			}
		}
		List<Long> idList = new ArrayList<>();
		// Each internship record is paired with the bill whose id its person field holds.
		for (int i = 0; i < billDys.length; i++) {
			String enrollStatus = billDys[i].getString("enrollstatus");
			// Bills whose enrollstatus is "-2" are collected because their history rows must be
			// moved too; every bill still gets the new date below.
			if ("-2".equals(enrollStatus)) {
				idList.add(billDys[i].getLong("id"));
			}
			billDys[i].set("effectdate", newEffectDate);
			// Records the current user and time as the last modifier of each changed bill.
			billDys[i].set("modifier", RequestContext.get().getUserId());
			billDys[i].set("modifytime", new Date());
			long billId = billDys[i].getLong("id");
			for (DynamicObject intShpDy : intShpDys) {
				if (intShpDy.getLong("person") == billId) {
					intShpDy.set("startdate", newEffectDate);
					// The internship length is recomputed from the new start date to the unchanged
					// expected end date.
					intShpDy.set("intshplength", HRDateTimeUtils.getDurationToDatabase(newEffectDate, intShpDy.getDate("expectenddate")));
				}
			}
		}
		// Both updates belong to the transaction opened in click, so a failure in the history step
		// below also undoes them.
		billHelper.update(billDys);
		intShpHelper.update(intShpDys);
		if (idList.size() != 0) {
			HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("heo_intshpevent");
			// Finds the events raised from the collected bills; the ids of these events are the
			// values that history rows hold in their ce field.
			QFilter billFilter = new QFilter("sourcebill", "in", idList);
			QFilter entityFilter = new QFilter("sourceentity", "=", "heo_intshpbill");
			DynamicObject[] eventDy =
					eventHelper.query("id", new QFilter[]{billFilter, entityFilter});
			DynamicObjectCollection eventCollecion = new DynamicObjectCollection();
			Collections.addAll(eventCollecion, eventDy);
			List<Long> eventIdList = eventCollecion.stream().map((dy) -> dy.getLong("id"))
					.collect(Collectors.toList());
			// In every history entity listed in changeEntity, each row linked to one of these
			// events gets the new date as its start date.
			for (String entityName : changeEntity) {
				HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(entityName);
				DynamicObject[] oldDys =
						hisHelper.loadDynamicObjectArray(
								new QFilter[]{new QFilter("ce", "in", eventIdList)});
				for (DynamicObject oldDy : oldDys) {
					oldDy.set("startdate", newEffectDate);
				}
				hisHelper.update(oldDys);
			}
			// Internship history rows are updated the same way, by event id, through their own
			// entity.
			HRBaseServiceHelper intHisHelper = new HRBaseServiceHelper("hers_empintshphis");
			DynamicObject[] intOldDys = intHisHelper.loadDynamicObjectArray(
					new QFilter[]{new QFilter("ce", "in", eventIdList)});
			for (DynamicObject intOldDy : intOldDys) {
				intOldDy.set("startdate", newEffectDate);
			}
			intHisHelper.update(intOldDys);
		}

		// The parent is refreshed and shows the success message, and this dialog then closes.
		this.getView().getParentView().updateView();
		this.getView().getParentView().showSuccessNotification(ResManager
				.loadKDString("变更入职日期成功！", "IntShpChgEntryPlugin_3", "hr-heo-formplugin",
						new Object[0]));
		this.getView().sendFormAction(this.getView().getParentView());
		this.getView().close();
	}

	/**
	 * 列表页初始化设置信息
	 *
	 * @param idList 已选择的数据
	 */
	private void setInitDataByList(List<Long> idList) {
		// Shows only the number of selected rows, for example "3" when three rows were picked.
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
