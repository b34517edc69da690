/*
 * Training-experience edits share the date logic of the project-experience form, but the entry
 * data is prepared by InfoCollectionUtils.setEditData before binding. A change to either date
 * recomputes the length and unit when both dates are set; otherwise it clears the length and
 * resets the unit to "0".
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.common.util.HeoDateOperationUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

/**
 * Edit plugin for a training experience entry: derives training length from the dates and closes
 * the view after a successful operation.
 */
public class InfoCollTrainExpEdit extends HRDataBaseEdit {
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        InfoCollectionUtils.setEditData(getView());
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Unlike the project form, a missing date clears the derived values instead of leaving
        // them, so no length is kept after one of its dates is removed.
        if (STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) {
            if (this.getModel().getValue(ENDDATE) != null && this.getModel().getValue(STARTDATE) != null) {
                this.calcCarrerLen();
            } else {
                this.getModel().setValue("trainlength", null);
                this.getModel().setValue("trainlengthunit", "0");
            }

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Closes only when the operation succeeded or returned no result.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            getView().close();
        }
    }

    private void calcCarrerLen() {
        Date endDate = (Date) this.getView().getModel().getValue(ENDDATE);
        Date startDate = (Date) this.getView().getModel().getValue(STARTDATE);
        // Equal dates leave trainlength and trainlengthunit as they were. Otherwise index 0 of the
        // helper's result is the length, with trailing zeros dropped (4.50 becomes 4.5), and index
        // 1 is the unit.
        if (endDate.compareTo(startDate) != 0) {
            List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBox(endDate, startDate);
            BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
            this.getModel().setValue("trainlength", tenureTime.stripTrailingZeros());
            this.getModel().setValue("trainlengthunit", tenureTimes.get(1));
        }

    }
}
