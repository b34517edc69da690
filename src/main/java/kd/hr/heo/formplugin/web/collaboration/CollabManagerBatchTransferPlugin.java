/*
 * Transfers several tasks at once from a popup. The task ids come as a comma-separated canIds
 * string, and each id is passed to CollabStatus.collabTransferStatus with the same explanation,
 * reason name, target person and current user. Once every call succeeds, the parent view is
 * updated and shown a success message, and the popup closes.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.heo.business.service.CollabStatus;

/**
 * @Description 协同管理批量转交弹窗动态表单
 */
public class CollabManagerBatchTransferPlugin extends AbstractFormPlugin {
	public static final String SAVE = "save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] {SAVE});
	}

	@Override
	public void click(EventObject evt) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();// 获得form参数对象
		String sendFid = (String) formShowParameter.getCustomParam("canIds");// 可以进行批量操作的传过来的任务ID
		// For example, canIds "101,102" yields two ids, each parsed as a base-10 long in the loop.
		String[] sendFids = sendFid.split(",");// 分解字符串
		String transferexplain = (String) this.getModel().getValue("transferexplain");// 转交说明
		DynamicObject person = (DynamicObject) this.getModel().getValue("person");// 转交人员对象
		DynamicObject transferofreason = (DynamicObject) this.getModel().getValue("transferofreason");// 转交原因对象
		// Person and reason are checked for null here, like the single transfer form.
		if (person == null || transferofreason == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择转交人员和转交原因", "CollabManagerBatchTransferPlugin_2", "hr-heo-formplugin", new Object[0]));
			return;
		}
		// Only the reason's name is passed on, not the reason record.
		String reason = transferofreason.getString("name");// 转交的原因
		String userId = RequestContext.get().getUserId();
		// The loop stops at the first false result and shows the failure on this popup, which
		// stays open. Tasks transferred earlier in the loop are not undone by this code.
		for (int i = 0; i < sendFids.length; i++) {
			long sendId = Long.parseLong(sendFids[i], 10);
			Boolean flag = CollabStatus.collabTransferStatus(transferexplain, reason, person.getString("id"), sendId, userId);
			if (!flag) {
				this.getView().showErrorNotification(ResManager.loadKDString("转交失败", "CollabManagerBatchTransferPlugin_0", "hr-heo-formplugin", new Object[0]));
				return;
			}
		}
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			// The parent is updated and sent before the success message, so both reach the client.
			parentView.updateView();
			this.getView().sendFormAction(parentView);
		}

		this.toComfirmPage();
	}

	/**
	 * Shows the success message on the parent rather than on this popup, because the popup closes
	 * right afterwards. The parent is sent first so that the message is delivered.
	 */
	private void toComfirmPage() {
		IFormView iFormView = this.getView().getParentView();
		iFormView.showSuccessNotification(ResManager.loadKDString("转交成功", "CollabManagerBatchTransferPlugin_1", "hr-heo-formplugin", new Object[0]));
		this.getView().sendFormAction(iFormView);
		this.getView().close();

	}
}
