/*
 * Supervisor-info sub-form. It reads the onboarding bill whose id comes from the "person" custom
 * parameter and copies five of its fields into this form. In view status those fields are
 * disabled.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description:入职申请单 - 上传入职资料表单插件 -直接上级信息
 */
public class OnbrdERManPlugin extends HRDataBaseEdit {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//界面状态
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		//判断是否是查看状态
		if(status.equals(OperationStatus.VIEW)) {
			this.getView().setEnable(false, "hrbu","affiliateadminorg","empgroup","dependency","dependencytype");
		}
		Long onbrdId=HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
		//入职数据助手
		HRBaseServiceHelper onbrdHelper = new HRBaseServiceHelper("heo_stdonbrdbill");
		// The selected field list must name every field read below; queryOriginalOne loads the
		// bill by its id.
		DynamicObject onbrdObject = onbrdHelper.queryOriginalOne("hrbu,affiliateadminorg,empgroup,dependency,dependencytype", onbrdId);
		// Each value is set by its long id, and the model resolves the referenced data from it.
		this.getModel().setValue("hrbu", onbrdObject.getLong("hrbu"));
		this.getModel().setValue("affiliateadminorg", onbrdObject.getLong("affiliateadminorg"));
		this.getModel().setValue("empgroup", onbrdObject.getLong("empgroup"));
		this.getModel().setValue("dependency", onbrdObject.getLong("dependency"));
		this.getModel().setValue("dependencytype", onbrdObject.getLong("dependencytype"));
	}
}
