/*
 * Keeps a career experience edit form consistent. Before binding, the "enrollid" parameter from
 * the opening page is copied into "person" when it is present. Whenever the start or end date
 * changes, the tenure length and its unit are recomputed from the two dates. When either date is
 * empty, both tenure fields are cleared instead.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.common.util.HeoDateOperationUtils;

public class StdCareerExpEdit extends HRDataBaseEdit {

    //开始日期
    private static final String STARTDATE = "startdate";
    //结束日期
    private static final String ENDDATE = "enddate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //获取父页面传递的参数
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null)
            this.getModel().setValue("person", enrollId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the two date fields trigger work; every other property change is ignored
        // here.
        if (STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) {
            // If either date is missing, there is no span to measure, so the tenure is nulled and
            // its unit reset to "0".
            if (this.getModel().getValue(ENDDATE) == null || this.getModel().getValue(STARTDATE) == null) {
                this.getModel().setValue("tenuretime", null);
                this.getModel().setValue("tenuretimeunit", "0");
            } else {
                calcCarrerLen();
            }
        }
    }

    /**
     * 计算工作时长
     */
    private void calcCarrerLen() {
        Date endDate = (Date) this.getView().getModel().getValue(ENDDATE);
        Date startDate = (Date) this.getView().getModel().getValue(STARTDATE);
        // The end date is passed first. The helper returns a list with the length as a BigDecimal
        // at index 0 and its unit at index 1, and both are read below by position.
        List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBox(endDate, startDate);
        BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
        // stripTrailingZeros drops padding zeros, so 2.50 is stored as 2.5 and 3.00 as 3.
        this.getModel().setValue("tenuretime", tenureTime.stripTrailingZeros());
        this.getModel().setValue("tenuretimeunit", tenureTimes.get(1));
    }
}
