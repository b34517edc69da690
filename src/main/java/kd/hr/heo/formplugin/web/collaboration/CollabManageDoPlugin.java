/*
 * Handles the save button of the task-processing form. It requires a processing opinion, records
 * it through CollabStatus.collabManageStatus for the task id in selectedRowIds, and on success
 * rebuilds the surrounding views. The form is nested inside other views, which the plugin reaches
 * by walking getParentView: it changes labels and visibility two levels up and refreshes the list
 * three levels up. Each change to another view is followed by sendFormAction on that view, so the
 * change is pushed to the client in the same request.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.service.CollabStatus;
import kd.hr.heo.common.util.HeoDateOperationUtils;

/**
 * 协同任务处理插件
 */
public class CollabManageDoPlugin extends HRDynamicFormBasePlugin {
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
		// The opening detail form passes the id as a Long, so it is converted with HRJSONUtils
		// rather than parsed as text.
		Long sendassignmentid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("selectedRowIds"));

		if (sControl.getKey().equals(SAVE)) {
			String description = (String) this.getModel().getValue("description");
			// A null or empty opinion stops the save. The error is shown two views up, so that
			// view must be sent with sendFormAction before returning.
			if (description == null || "".equals(description)) {
				this.getView().getParentView().getParentView()
						.showErrorNotification(ResManager.loadKDString("处理意见为必录字段！", "CollabManageDoPlugin_0", "hr-heo-formplugin", new Object[0]));
				this.getView().sendFormAction(this.getView().getParentView().getParentView());// 向云发送请求
				return;
			}
			// The completion details are shown only when the status update returns true. A false
			// result leaves the other views unchanged and shows a failure message on this form.
			Boolean flag = CollabStatus.collabManageStatus(description, sendassignmentid);
			if (flag) {
				this.dealAssignment(sendassignmentid);
				// Three levels up is the task list. It is refreshed first, and then the view two
				// levels up is closed and sent so that the close reaches the client.
				ListView listView = (ListView) this.getView().getParentView().getParentView().getParentView();
				listView.refresh();
				this.getView().sendFormAction(listView);// 向云发送请求
				this.getView().getParentView().getParentView().close();
				this.getView().sendFormAction(this.getView().getParentView().getParentView());// 向云发送请求

			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("处理失败", "CollabManageDoPlugin_1", "hr-heo-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Updates the finish date before reloading the task record, whose finishdate, acceptdate and
	 * description then fill the labels. It also swaps the view two levels up from one set of
	 * visible labels and panels to another.
	 */
	private void dealAssignment(Long sendassignmentid) {
		CollabStatus.updateFinishDate(sendassignmentid);
		DynamicObject showDy = SendCollabAsgnServiceHelper.getSendAsgnsByid(sendassignmentid);// 获取选中表单
		IFormView showView = this.getView().getParentView().getParentView();
		showView.setVisible(true, new String[] {"consumenamelbl", "consumetimelbl", "comsumedaylbl", "finishnamelbl", "finishtimelbl",
				"dealmanlbl", "processinglbl", "dealmannamelbl", "donelbl", "stoppanel", "operationpanel"});
		showView.setVisible(false, new String[] {"dealinenamelbl", "dealinedatelbl", "leftnamelbl", "lefttimelbl", "leftdaylbl", "stopmanlbl",
				"processinglbl", "tabap", "dealpanel"});
		Label label = (Label) showView.getControl("finishtimelbl");
		Date finishDate = showDy.getDate("finishdate");
		// A missing finish date shows as an empty label instead of a formatted date.
		String time = finishDate != null ? HRDateTimeUtils.formatDate(finishDate, null) : "";
		label.setText(time);
		label = (Label) showView.getControl("consumetimelbl");
		Date acceptDate = showDy.getDate("acceptdate");
		// Elapsed days are computed only when an accept date exists. The double result becomes the
		// label text by string concatenation.
		if (acceptDate != null) {
			double days = HeoDateOperationUtils.getOneDecimalDays(finishDate, acceptDate);
			label.setText(days + "");
		} else {
			label.setText("");
		}
		label = (Label) showView.getControl("advicecontentlbl");
		String deString = showDy.getString("description");
		String advice = deString == null ? "" : deString;
		label.setText(advice);

		showView = this.getView().getParentView().getParentView();
		// The footprint form is opened inside the collabfootpanel container of the view two levels
		// up, with the task id converted to a String for selectedRowIds.
		FormShowParameter showParameter = new FormShowParameter();// 定义一个弹窗参数对象
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("collabfootpanel");// 命名一个放置弹窗的容器名称
		showParameter.setFormId("heo_collabfootprint");// 声明弹窗对应的标识
		showParameter.setCustomParam("selectedRowIds", sendassignmentid + "");// 自定义数据名为selectedRowIds
		showView.showForm(showParameter);
		this.getView().sendFormAction(showView);// 向云发送请求
		ListView listView = (ListView) showView.getParentView();// 获取任务池列表
		listView.refresh(); // 刷新列表
		this.getView().sendFormAction(listView);// 向云发送请求
	}
}
