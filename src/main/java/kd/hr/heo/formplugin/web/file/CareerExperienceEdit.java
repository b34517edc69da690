/*
 * Edit page for one career experience record that keeps the tenure fields in step with the start
 * and end dates. beforeBindData links a new record to the enrollment from the enrollid parameter,
 * or loads an existing record by the id parameter. Changing either date recomputes the tenure
 * through HeoDateOperationUtils or clears it, and a successful operation closes the page.
 */
package kd.hr.heo.formplugin.web.file;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.common.util.HeoDateOperationUtils;

public class CareerExperienceEdit extends HRDataBaseEdit {
    /**
     *开始日期
     */
    private static final String STARTDATE = "startdate";
    /**
     * 结束日期
     */
    private static final String ENDDATE = "enddate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // Both custom parameters are cast to String, so callers must pass them as strings; a
        // missing one is null and skips its step.
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
        if (carrerId != null) {
            BillModel model = (BillModel) this.getView().getService(IDataModel.class);
            // Loads the record with this id into the bill model, so the page edits it instead of a
            // new record.
            model.load(Long.valueOf(carrerId));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) {
            if ((this.getModel().getValue(ENDDATE) != null) && (this.getModel().getValue(STARTDATE) != null)) {
                calcCarrerLen();
            } else {
                // With either date empty, the tenure is cleared and its unit is reset to 0.
                this.getModel().setValue("tenuretime", null);
                this.getModel().setValue("tenuretimeunit", "0");
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Closes the page only when the operation did not fail.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().close();
        }
    }

    /**
     * 计算任职年限
     */
    private void calcCarrerLen() {
        Date endDate = (Date) this.getView().getModel().getValue(ENDDATE);
        Date startDate = (Date) this.getView().getModel().getValue(STARTDATE);
        // Equal dates skip the calculation, so tenuretime keeps whatever value it had before.
        if (endDate.compareTo(startDate) != 0) {
            // The returned list holds the amount at index 0 and its unit at index 1; the end date
            // is passed first.
            List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBox(endDate, startDate);
            //拿出返回的天数、月数、年数
            BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
            // stripTrailingZeros drops padding zeros, for example 2.50 becomes 2.5 and 3.00
            // becomes 3.
            this.getModel().setValue("tenuretime", tenureTime.stripTrailingZeros());
            this.getModel().setValue("tenuretimeunit", tenureTimes.get(1));
        }
    }

}
