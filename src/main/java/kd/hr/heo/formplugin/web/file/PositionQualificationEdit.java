/*
 * Sets up the qualification edit form. beforeBindData ties the record to an enrollment and loads
 * an existing record when its id is passed in. afterBindData and propertyChanged keep the end date
 * and the long-term checkbox consistent.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class PositionQualificationEdit extends HRDataBaseEdit {
    /**
     * Comma-separated form statuses handed to setEnable, so each lock or unlock applies in every
     * listed status.
     */
    private static final String LOCK_STATUS="init,new,edit,view,submit,audit";
    private static final String END_DATE = "enddate";
    private static final String IS_LONG_TIME= "islongtime";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // "id" selects an existing record to load and "enrollid" fills the person field; both are
        // read as strings.
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
        if (carrerId != null) {
            BillModel model = (BillModel) this.getView().getService(IDataModel.class);
            // Long.valueOf throws NumberFormatException if the passed id is not numeric.
            model.load(Long.valueOf(carrerId));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //是否长期有效
        boolean isChecked = (Boolean) this.getModel().getValue("islongtime");
        DateEdit dateEdit = (DateEdit) this.getControl("enddate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        FieldEdit checkBox = (FieldEdit) this.getControl(IS_LONG_TIME);
        // A long-term qualification needs no end date, so the date is locked and optional;
        // otherwise it is required.
        if (isChecked) {
            dateEdit.setEnable(LOCK_STATUS, false, 0);
            dateEdit.setMustInput(false);
        } else {
            dateEdit.setMustInput(true);
        }
        // The checkbox is unlocked only when no end date is set; with a date present, its enabled
        // state is left as bound.
        if (endDate == null) {
            checkBox.setEnable(LOCK_STATUS, true, 0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (IS_LONG_TIME.equals(e.getProperty().getName())) {
            //是否长期有效
            boolean isChecked = (Boolean) this.getModel().getValue(IS_LONG_TIME);
            DateEdit dateEdit = (DateEdit) this.getControl(END_DATE);
            if (isChecked) {
                dateEdit.setEnable(LOCK_STATUS, false, 0);
                // Clearing the date on check, and requiring and unlocking it on uncheck, gives the
                // same field state that afterBindData sets when the form opens.
                this.getModel().setValue(END_DATE, null);
                dateEdit.setMustInput(false);
            } else {
                dateEdit.setMustInput(true);
                dateEdit.setEnable(LOCK_STATUS, true, 0);
            }
        }
    }
}
