/*
 * Edits a project-experience entry. Before binding, it links the entry to the person id passed as
 * the custom parameter "id". Whenever either date changes and both are filled, it derives the
 * project length and its unit from the two dates.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.common.util.HeoDateOperationUtils;

public class InfoCollProjectExpEdit extends HRDataBaseEdit {
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // getLongValOfCustomParam converts the raw parameter; the person field is written only
        // when that gives a non-null id.
        Long enrollId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        // A recalculation needs both dates; if either is empty, the previous length and unit are
        // left unchanged.
        if ((STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) && this.getModel().getValue(ENDDATE) != null && this.getModel().getValue(STARTDATE) != null) {
            this.calcCarrerLen();
        }

    }

    private void calcCarrerLen() {
        Date endDate = (Date) this.getView().getModel().getValue(ENDDATE);
        Date startDate = (Date) this.getView().getModel().getValue(STARTDATE);
        // Equal dates are skipped and the earlier length stays. Otherwise the helper takes the end
        // date first and returns the length at index 0 and its unit at index 1; 2.50 is stored as
        // 2.5.
        if (endDate.compareTo(startDate) != 0) {
            List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBox(endDate, startDate);
            BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
            this.getModel().setValue("projecttime", tenureTime.stripTrailingZeros());
            this.getModel().setValue("projecttimeunit", tenureTimes.get(1));
        }

    }
}
