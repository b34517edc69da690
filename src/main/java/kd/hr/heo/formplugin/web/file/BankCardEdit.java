/*
 * Fills a bank card edit form from its custom params before binding. An enrollid sets the person
 * field, and an id reloads the bill model with that record by its numeric key.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class BankCardEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // Both params are cast to String, so callers must pass them as text.
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
        if (carrerId != null) {
            BillModel model = (BillModel)this.getView().getService(IDataModel.class);
            // The id must be numeric text. The record is loaded into the bill model after the
            // person value was set.
            model.load(Long.valueOf(carrerId));
        }
    }

}
