/*
 * List plugin for onboarding registration templates that controls how a template is opened. After
 * the "preview" operation, it opens the "heo_colltemplate_view" form in a new window with the
 * focused row's id. Double-clicking a row opens "heo_colltemplate" in view status on a new main
 * tab, with a localized caption built from the row name. Before a bill form is shown, new records
 * get a fixed caption; every other open is switched to view status and has the selected row's name
 * added to its caption.
 */
package kd.hr.heo.formplugin.web.infocollection.template;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

public class TemplateList extends HRDataBaseList implements RowClickEventListener {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();

        // Only the "preview" operation key is handled here; other operations get just the base
        // behaviour.
        if ("preview".equals(key)) {
            IListView listview = (IListView)this.getView();
            // Assumes the focused row's primary key is a Long; any other key type fails this cast.
            Long pkId = (Long) listview.getFocusRowPkId();

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            showParameter.setFormId("heo_colltemplate_view");
            showParameter.setCustomParam("templateId", pkId);
            // The template id and a preview flag reach the view form as custom parameters.
            showParameter.setCustomParam("isPreview", true);
            this.getView().showForm(showParameter);

        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        Object pkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        String tmp = ResManager.loadKDString("入职登记模板 - ", "TemplateList_0",
                "hr-heo-formplugin");
        // The localized prefix and the clicked row's name are combined by
        // InfoCollectionUtils.strAppend.
        String caption = InfoCollectionUtils.strAppend(tmp,
                evt.getCurrentListSelectedRow().getName());

        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setPkId(pkId);
        formShowParameter.setCaption(caption);
        formShowParameter.setFormId("heo_colltemplate");
        // A double-click always opens read-only, whatever the user's rights.
        formShowParameter.setStatus(OperationStatus.VIEW);

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        OperationStatus status = billShowParameter.getStatus();
        String caption;

        // Only a new record keeps its status; for every other status, the else branch below forces
        // VIEW.
        if (OperationStatus.ADDNEW.equals(status)) {
            caption = ResManager.loadKDString("新增入职登记模板",
                    "TemplateList_1", "hr-heo-formplugin");
        } else {
            // The event source is cast to ListView to read the selected row. With no selected row,
            // templateName stays empty, so the caption ends with just " - ".
            ListSelectedRow listSelectedRow = ((ListView)e.getSource()).getCurrentSelectedRowInfo();

            String templateName = "";
            if (listSelectedRow != null) {
                templateName = ((ListView)e.getSource()).getCurrentSelectedRowInfo().getName();
            }

            // The existing caption, a " - " separator and the template name are passed to
            // strAppend in that order.
            caption = InfoCollectionUtils.strAppend(e.getParameter().getCaption(),
                    " - ", templateName);
            // Opening an existing template from the list is switched to view status here, even
            // when the form was requested for editing.
            billShowParameter.setStatus(OperationStatus.VIEW);
        }

        billShowParameter.setCaption(caption);

    }

}
