/*
 * Handles the save button of the single-task transfer form. It requires a transfer person and a
 * reason, then passes them with the explanation and the current user to
 * CollabStatus.collabTransferStatus and updates the enclosing views. On success, the task list
 * three views up is refreshed and the view two levels up is closed. On failure, the error is shown
 * on the direct parent.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.service.CollabStatus;

/**
 * 协同管理转交弹窗动态表单
 */
public class CollabManagerTransferPlugin extends HRDynamicFormBasePlugin {
	public static final String SAVE = "save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] {SAVE});
	}

	@Override
	public void click(EventObject evt) {
		Control sControl = (Control) evt.getSource();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();// 获得form参数对象
		Long sendassignmentid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("selectedRowIds"));// 传过来的参数ID
		String userId = RequestContext.get().getUserId();
		if (sControl.getKey().equals(SAVE)) {
			String transferexplain = (String) this.getModel().getValue("transferexplain");
			DynamicObject person = (DynamicObject) this.getModel().getValue("person");
			DynamicObject transferofreason = (DynamicObject) this.getModel().getValue("transferofreason");
			// Person and reason are checked one at a time, so the message names the missing field.
			// The explanation may be empty.
			if (person == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("转交人员为必录字段！", "CollabManagerTransferPlugin_0", "hr-heo-formplugin", new Object[0]));
				return;
			}
			if (transferofreason == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("转交原因为必录字段！", "CollabManagerTransferPlugin_1", "hr-heo-formplugin", new Object[0]));
				return;
			}
			// The reason is passed by name and the person by the id string of the selected record.
			Boolean flag = CollabStatus.collabTransferStatus(transferexplain, transferofreason.getString("name"), person.getString("id"),
					sendassignmentid, userId);
			if (flag) {
				// The list is refreshed first and the view two levels up is closed afterwards.
				// Each is sent with sendFormAction so the client receives the change in this
				// request.
				ListView listView = (ListView) this.getView().getParentView().getParentView().getParentView();
				listView.refresh();
				this.getView().sendFormAction(listView);// 向云发送请求
				this.getView().getParentView().getParentView().close();
				this.getView().sendFormAction(this.getView().getParentView().getParentView());// 向云发送请求
			} else {
				// The failure message goes on the parent view, which is then sent so that the
				// message appears. This form stays open.
				this.getView().getParentView().showErrorNotification(ResManager.loadKDString("转交失败", "CollabManagerTransferPlugin_2", "hr-heo-formplugin", new Object[0]));
				this.getView().sendFormAction(this.getView().getParentView());// 向云发送请求
			}
		}
	}
}
