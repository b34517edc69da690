/*
 * Edit-form plugin for one project-experience record. It binds the enrollment id passed by the
 * opener to the person field. It recomputes the project duration and its unit whenever either date
 * changes while both are set. It closes the page after an operation that did not fail.
 */
package kd.hr.heo.formplugin.web.file;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.common.util.HeoDateOperationUtils;

/**
 * description: 项目经历表单插件
 */
public class ProjectExpEdit extends HRDataBaseEdit {

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // The enrollid parameter must be a String or the cast fails, and when it is absent, person
        // is left as bound.
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //日期改变时实时计算项目周期
        if (STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) {
            // Both dates must be filled before calcCarrerLen runs, because that method compares
            // them without null checks.
            if (this.getModel().getValue(ENDDATE) != null && this.getModel().getValue(STARTDATE) != null) {
                this.calcCarrerLen();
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

    private void calcCarrerLen() {
        Date endDate = (Date) this.getView().getModel().getValue("enddate");
        Date startDate = (Date) this.getView().getModel().getValue("startdate");
        // Equal dates leave projecttime and projecttimeunit at their previous values.
        if (endDate.compareTo(startDate) != 0) {
            // The helper returns the amount first and its unit second, and stripTrailingZeros
            // turns 2.00 into 2 or 1.50 into 1.5 before the amount is stored.
            List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBox(endDate, startDate);
            BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
            this.getModel().setValue("projecttime", tenureTime.stripTrailingZeros());
            this.getModel().setValue("projecttimeunit", tenureTimes.get(1));
        }
    }
}
