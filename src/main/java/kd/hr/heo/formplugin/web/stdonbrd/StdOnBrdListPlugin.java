/*
 * Backs the onboarding bill list. It narrows the rows to those whose billresource equals "1" and
 * opens the heo_stdonbrdbill form in a new main tab. An existing row opens read-only when the user
 * double-clicks it or clicks its name link. A blank bill opens after the donothing_new operation
 * succeeds. Each opened form receives an id in the "person" custom parameter, which
 * StdOnbrdCommon.getOnbrdId reads first.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;

/**
 * 标准化入职列表单据
 */
public class StdOnBrdListPlugin extends AbstractListPlugin {
    /**
     * 入职登记
     */
    private static final String PAGE_HEO_STDONBRDBILL = "heo_stdonbrdbill";
    /**
     * 新增
     */
    private static final String OP_DONOTHING_NEW = "donothing_new";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The condition is added after the base filters are built, so it narrows them rather than
        // replacing them.
        e.getQFilters().add(new QFilter("billresource", QCP.equals, "1"));
    }

    /**
     * 操作后事件监听
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Only a non-null, successful result opens a form; a failed operation leaves the list
        // unchanged.
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case OP_DONOTHING_NEW:
                    newOnbrd();
                    break;
                default:
                    break;
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default link handling means a click on "name" only opens the bill through
        // openBill, and a click on any other field does nothing.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        long pkId = (Long)billList.getFocusRowPkId();
        switch (fieldName) {
            case "name":
                openBill(pkId);
                break;
            default:
                break;
        }
    }

    /**
     * 双击某行
     * @param evt ListRowClickEvent
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        long pkId = (Long)listSelectedRow.getPrimaryKeyValue();
        openBill(pkId);
    }

    /**
     * 打开入职登记
     * @param pkId
     */
    private void openBill(long pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(PAGE_HEO_STDONBRDBILL);
        // The key is sent both as "person" and as the bill pk id, so the opened page finds it
        // whichever one it reads.
        showParameter.setCustomParam("person", pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(pkId);
        DynamicObject enrollObject = StdOnbrdServiceHelper.getOriginalDataById(pkId, "name,auditstatus");
        // The caption is the localized prefix followed by the stored name, for example "入职单据 - "
        // plus the person's name.
        showParameter.setCaption(ResManager.loadKDString("入职单据 - ", "StdOnBrdListPlugin_0", "hr-heo-formplugin") + enrollObject.getString("name"));
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    /**
     * 新增入职
     */
    private void newOnbrd() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(PAGE_HEO_STDONBRDBILL);
        // The new bill gets a fresh long id from the ORM before anything is saved, so the page
        // already has an onboarding id while it is being created.
        showParameter.setCustomParam("person", genId(PAGE_HEO_STDONBRDBILL));
        showParameter.setCaption(ResManager.loadKDString("新增入职人员", "StdOnBrdListPlugin_1", "hr-heo-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private long genId(String pageId) {
        // Asks the ORM for the next long id of the given entity; each call returns a new id.
        return ORM.create().genLongId(pageId);
    }


}
