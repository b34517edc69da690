/*
 * List plugin for collaboration plans that opens the heo_collabmodel form in a new main tab,
 * either for a new plan (a "donothing_new" operation) or for an existing row (a "donothing_edit"
 * operation, a row double-click or a hyperlink click). Opening an existing plan loads its name to
 * build the tab caption. Creating a plan generates its id first and passes that id to the form.
 */
package kd.hr.heo.formplugin.web.collaboration;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.ORM;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.heo.business.collab.dataservice.ModelCollabServiceHelper;

public class ModelCollabList extends HRDataBaseList implements ClickListener {

	private static final String OP_DONOTHING_NEW = "donothing_new";
	private static final String OP_DONOTHING_EDIT = "donothing_edit";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// A null result counts as success, so only an explicit failure stops a form from opening.
		if (operationResult != null && !operationResult.isSuccess()) {
			return;
		}
		// Any other operation key falls through to the default branch and does nothing.
		switch (operateKey) {
		case OP_DONOTHING_NEW:
			newPage();
			break;
		case OP_DONOTHING_EDIT: {
			IListView view = (IListView) getView();
			// Edit uses the list's focused row, not a checked selection.
			Long pkId = (Long) view.getFocusRowPkId();
			openPage(pkId);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
		long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
		openPage(pkId);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling the event keeps the list's own hyperlink handling from running, so openPage
		// opens the only form.
		args.setCancel(true);
		BillList bill = (BillList) args.getHyperLinkClickEvent().getSource();
		Long pkId = (Long) bill.getFocusRowPkId();
		openPage(pkId);
	}

	private void openPage(Long pkId) {
		// Only name and status are loaded; the name is read as a localized value for the caption.
		DynamicObject modelCollabObject = ModelCollabServiceHelper.serviceHelper.queryOne("name,status",pkId);
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("heo_collabmodel");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The caption is the localized resource title, " - ", then the plan name, for example
		// "<title> - Plan A".
		baseShowParameter.setCaption(new StringBuilder(ResManager.loadKDString("入职协作方案", "ModelCollabList_0", "hr-heo-formplugin", new Object[0])).append(" - ").append(modelCollabObject.getLocaleString("name").getLocaleValue()).toString());
		baseShowParameter.setPkId(pkId);

		this.getView().showForm(baseShowParameter);
	}

	private void newPage() {
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("heo_collabmodel");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.setCaption(ResManager.loadKDString("新增协作方案", "ModelCollabList_1", "hr-heo-formplugin", new Object[0]));
		// A new id for heo_collabmodel is generated before the form opens and passed as the custom
		// parameter "id"; unlike openPage, no pkId is set.
		Long id = ORM.create().genLongId("heo_collabmodel");
		baseShowParameter.setCustomParam("id", id);
		this.getView().showForm(baseShowParameter);
	}

}
