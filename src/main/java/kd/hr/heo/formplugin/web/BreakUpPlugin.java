/*
 * Ends pre-enrollment for the rows selected in a parent list, with the parent passing
 * selectedRowIds as a JSON string. Saving records a footprint and writes the termination type,
 * reason, explanation and statuses onto each bill. It then updates the matching collaboration
 * assignments, and for bills at the listed pre-enrollment statuses it discards their labor
 * contract bills and employee files. The reason picker is filtered by the chosen type, and
 * changing the type clears the reason, which keeps the two consistent.
 */
package kd.hr.heo.formplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.file.dataservice.LaborContractServiceHelper;
import kd.hr.heo.business.file.dataservice.PersonFileSyncServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

public class BreakUpPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(BreakUpPlugin.class);

	public static final String SAVE = "save";
	private static final String TYPE = "type";

	private static final String REASON = "reason";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(SAVE);
		BasedataEdit reasonF7 = (BasedataEdit)this.getView().getControl("reason");
		reasonF7.addBeforeF7SelectListener(this);
	}


	@Override
	public void click(EventObject evt) {
		// Every write made by clickSave runs between TX.required and close. On any exception the
		// handle is marked for rollback, the error is logged and shown, and a form action is still
		// sent to the parent view.
		TXHandle txHandle = TX.required();
		try {
			Control sControl = (Control) evt.getSource();
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// The ids are parsed on every click, before the key check; they are the selected row
			// ids the parent passed as a JSON array string.
			Object[] ids = HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
			if (sControl.getKey().equals(SAVE)) {
				clickSave(ids);
			}
		} catch (Exception e){
			txHandle.markRollback();
			logger.error(e);
			this.getView().showErrorNotification(ResManager.loadKDString("终止入职失败,请稍后再试！","BreakUpPlugin_1","hr-heo-formplugin",new Object[0]));
			this.getView().sendFormAction(this.getView().getParentView());
		}  finally {
			txHandle.close();
		}
	}

	/**
	 * 属性变化时触发服务端事件
	 *
	 * @param e 参数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if (HRStringUtils.equals(TYPE, fieldKey)) {
			// Reason choices depend on the type (see beforeF7Select), so a reason picked under the
			// old type is cleared.
			this.getView().getModel().setValue(REASON, null);
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt){
		String fieldKey = evt.getProperty().getName();
		if (HRStringUtils.equals(fieldKey,REASON)){
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			DynamicObject typeObject = (DynamicObject)this.getModel().getValue(TYPE);
			// With no type selected the filter uses id 0, so a type filter is still added.
			long  typeId = typeObject == null ? 0L:typeObject.getLong("id");
			QFilter typeFilter = new QFilter("type","=",typeId);
			// The filter is appended to the picker's existing list filters instead of replacing
			// them.
			showParameter.getListFilterParameter().getQFilters().add(typeFilter);
		}
	}

	private void clickSave(Object[] ids) throws Exception{
		FootPrintRecodeServiceHelper.saveBPRecord(ids, "1020", "-1");
		changePreEnrollStatus(ids);
		changeSendCollabAsgnStatus(ids);

		// The bills are read again after the updates above. Only bills whose preenrollstatus id is
		// one of the four listed values have their contract bills and employee files discarded.
		DynamicObject[] preEnrollObjects = PreEnrollServiceHelper.getPreEenrollInfo(ids);
		List<Long> needDiscardERFileIds = new ArrayList<>();
		for (DynamicObject preEnrollObject : preEnrollObjects) {
			DynamicObject preenrollStatusObject = preEnrollObject.getDynamicObject("preenrollstatus");
			if (HRStringUtils.equals(preenrollStatusObject.getString("preenrollstatusid"), "1050") ||
					HRStringUtils.equals(preenrollStatusObject.getString("preenrollstatusid"), "1060") ||
					HRStringUtils.equals(preenrollStatusObject.getString("preenrollstatusid"), "1070") ||
					HRStringUtils.equals(preenrollStatusObject.getString("preenrollstatusid"), "1080")) {
				needDiscardERFileIds.add(preEnrollObject.getLong("id"));
			}
		}
		if (!needDiscardERFileIds.isEmpty()) {
			LaborContractServiceHelper.discardContractBill(needDiscardERFileIds);
		}
		if (!needDiscardERFileIds.isEmpty()) {
			discardERFile(needDiscardERFileIds);
		}

		// The parent list is refreshed and then given the success notice, after which this form
		// closes.
		this.getView().getParentView().updateView();
		this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("预入职流程全程成功终止！","BreakUpPlugin_2","hr-heo-formplugin",new Object[0]));
		this.getView().sendFormAction(this.getView().getParentView());

		this.getView().close();

	}

	/**
	 * Expects both a reason and a type to be selected, since their ids are read directly. Each
	 * bill gets enrollstatus "-1" plus every entry of the map. Its collabstatus stays "0" when it
	 * is "0" and becomes "2" for any other value, including null.
	 */
	private void changePreEnrollStatus(Object[] ids) {
		DynamicObject reason = (DynamicObject)this.getModel().getValue(REASON);
		DynamicObject type = (DynamicObject) this.getView().getModel().getValue(TYPE);
		String description = (String)this.getModel().getValue("description");
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("breakupreason", reason.getLong("id"));
		hashMap.put("breakuptype", type.getLong("id"));
		hashMap.put("breakupexplain", description);
		hashMap.put("finishdate", new Date());
		hashMap.put("isoverdue", "0");
		hashMap.put("operation", -1);
		DynamicObject[] infoObjects = PreEnrollServiceHelper.getPreEenrollInfo(ids);

		for (DynamicObject infoObject:infoObjects){
			infoObject.set("enrollstatus", "-1");
			for(Map.Entry<String,Object> entry: hashMap.entrySet()){
				infoObject.set(entry.getKey(), entry.getValue());
			}
			if("0".equals(infoObject.getString("collabstatus"))){
				infoObject.set("collabstatus", "0");
			}else{
				infoObject.set("collabstatus", "2");
			}
		}

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_onbrdbill");
		serviceHelper.update(infoObjects);
	}

	/**
	 * Stores the type's name as the repeal reason and the current user id as the revoker, then
	 * passes status "-1" with these fields for the same ids.
	 */
	private void changeSendCollabAsgnStatus(Object[] ids){
		HashMap<String,Object> assignmentshashMap = new HashMap<>();
		DynamicObject type = (DynamicObject) this.getView().getModel().getValue(TYPE);
		assignmentshashMap.put("reasonsforrepeal",type.getString("name"));
		assignmentshashMap.put("finishdate",new Date());
		//获取当前用户id
		String  userId = (RequestContext.get().getUserId());
		// RequestContext gives the user id as a string, and it is parsed to a long here.
		assignmentshashMap.put("revocationer",Long.valueOf(userId));

		SendCollabAsgnServiceHelper.updateAssignmentsStatus(ids, "-1",assignmentshashMap);
	}

	private void discardERFile(List<Long> ids) {
		for (Long id : ids) {
			// Employee files are discarded one call per bill id.
			PersonFileSyncServiceHelper.discardERFile(id);
		}
	}

}
