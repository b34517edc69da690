/*
 * Handles the save button of a transfer popup opened for one task, in two modes chosen by the
 * isListview custom parameter. Both modes require a transfer person and a reason, and both call
 * CollabStatus.collabTransferStatus with the explanation, the reason name, the person id, the task
 * id parsed from selectedRowIds and the current user. When the popup sits two levels below the
 * task list, the result message goes on the list, which is refreshed while the popup's parent is
 * closed. When the parent is itself a list view, the message stays on this form and the list is
 * refreshed.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.service.CollabStatus;

/**
 * @Description 协同管理列表单个转交弹窗动态表单
 */
public class CollabManagerTransferSmallPlugin extends HRDynamicFormBasePlugin {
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
		String sendFid = (String) formShowParameter.getCustomParam("selectedRowIds");// 传过来的任务ID
		String userId = RequestContext.get().getUserId();
		// The id arrives as a String and is parsed before the button check, so every click needs a
		// numeric selectedRowIds.
		long sendassignmentid = Long.parseLong(sendFid, 10);
		if (sControl.getKey().equals(SAVE)) {
			Boolean islistview = (Boolean) formShowParameter.getCustomParam("isListview");// 判断是否为列表转交，如为列表转交，单个转交会做特殊处理
			// The opener has to set isListview. False means the popup is nested one view below the
			// task list.
			if (!islistview) {
				String transferexplain = (String) this.getModel().getValue("transferexplain");
				DynamicObject person = (DynamicObject) this.getModel().getValue("person");
				DynamicObject transferofreason = (DynamicObject) this.getModel().getValue("transferofreason");
				if (person == null || transferofreason == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写转交人和转交原因", "CollabManagerTransferSmallPlugin_2", "hr-heo-formplugin", new Object[0]));
					return;
				}
				Boolean flag = CollabStatus.collabTransferStatus(transferexplain, transferofreason.getString("name"), person.getString("id"),
						sendassignmentid, userId);
				// Success and failure differ only in the message. In both cases the list is
				// refreshed and the parent popup is closed, so the user returns to the list either
				// way.
				if (flag) {
					IFormView parentView = this.getView().getParentView();// 获取上一层view
					ListView grandParentView = (ListView) parentView.getParentView();// 获取任务列表
					grandParentView.showSuccessNotification(ResManager.loadKDString("转交成功", "CollabManagerTransferSmallPlugin_0", "hr-heo-formplugin", new Object[0]));
					grandParentView.refresh();// 刷新任务列表
					parentView.close();// 关闭弹窗
					// The list is sent before the closed parent, so its refresh and message reach
					// the client together with the close.
					this.getView().sendFormAction(grandParentView);// 向云发送请求
					this.getView().sendFormAction(parentView);// 向云发送请求
				} else {
					IFormView parentView = this.getView().getParentView();// 获取上一层view
					ListView grandParentView = (ListView) parentView.getParentView();// 获取任务列表
					grandParentView.showErrorNotification(ResManager.loadKDString("转交失败", "CollabManagerTransferSmallPlugin_1", "hr-heo-formplugin", new Object[0]));
					grandParentView.refresh();// 刷新任务列表
					parentView.close();// 关闭弹窗
					this.getView().sendFormAction(grandParentView);// 向云发送请求
					this.getView().sendFormAction(parentView);// 向云发送请求
				}
			} else {
				// In list mode the direct parent must be a list view, because it is cast to
				// IListView before any field is read.
				IListView listView = (IListView) this.getView().getParentView();// 获取父级view
				String transferexplain = (String) this.getModel().getValue("transferexplain");
				DynamicObject person = (DynamicObject) this.getModel().getValue("person");
				DynamicObject transferofreason = (DynamicObject) this.getModel().getValue("transferofreason");
				if (person == null || transferofreason == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写转交人和转交原因", "CollabManagerTransferSmallPlugin_2", "hr-heo-formplugin", new Object[0]));
					return;
				}
				Boolean flag = CollabStatus.collabTransferStatus(transferexplain, transferofreason.getString("name"), person.getString("id"),
						sendassignmentid, userId);
				// The message is shown on this popup, which stays open. The list is refreshed
				// whatever the result.
				if (flag) {
					this.getView().showSuccessNotification(ResManager.loadKDString("转交成功", "CollabManagerTransferSmallPlugin_0", "hr-heo-formplugin", new Object[0]));
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("转交失败", "CollabManagerTransferSmallPlugin_1", "hr-heo-formplugin", new Object[0]));
				}
				listView.refresh();
				this.getView().sendFormAction(listView);// 向云发送请求
			}
		}
	}
}
