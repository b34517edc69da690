/*
 * Prepares the professional title edit form. The "enrollid" parameter fills the person field, and
 * when an "id" parameter is passed, the stored record with that numeric id is loaded into the bill
 * model; a non-numeric id makes Long.valueOf throw.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Desc 职称信息
 */
public class PositionTitleEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
        if (carrerId != null) {
            BillModel model = (BillModel) this.getView().getService(IDataModel.class);
            model.load(Long.valueOf(carrerId));
        }

    }
}
