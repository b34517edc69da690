/*
 * Edit form for one training-experience record. Before binding, it writes the "enrollid" custom
 * parameter into the person field. If an "id" parameter is passed, it also loads that record into
 * the bill model. When the start or end date changes, it recomputes the training length and its
 * unit. After any operation whose result is absent or successful, it closes the form.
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

public class TrainExpEdit extends HRDataBaseEdit {
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter=(BaseShowParameter) this.getView().getFormShowParameter();
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        // Both parameters are optional, so with neither one the form opens without a loaded
        // record; "id" goes through Long.valueOf, so a non-numeric string throws.
        if(enrollId != null){
            this.getModel().setValue("person",enrollId);
        }
        if(carrerId != null){
            BillModel model = (BillModel) this.getView().getService(IDataModel.class);
            model.load(Long.valueOf(carrerId));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) {
            // A length is computed only when both dates are set; clearing either date resets the
            // length to null and the unit to "0".
            if (this.getModel().getValue(ENDDATE) != null && this.getModel().getValue(STARTDATE) != null) {
        		//计算从业年限
        		this.calcCarrerLen();
            } else {
            	// 如果当前时间字段为空，给工作年限和单位赋空
                this.getModel().setValue("trainlength", null);
                this.getModel().setValue("trainlengthunit", "0");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Closes the page only when the operation did not fail.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            getView().close();
        }
    }

    /***
     * 计算从业年限
     *
     */
    private void calcCarrerLen(){
        Date endDate = (Date)this.getView().getModel().getValue(ENDDATE);
        Date startDate = (Date)this.getView().getModel().getValue(STARTDATE);
        // Equal dates leave the previous length and unit as they were; otherwise the helper
        // returns a list whose first element is the length as a BigDecimal and whose second is the
        // unit.
        if(endDate.compareTo(startDate) != 0){
            List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBox(endDate,startDate);
            BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
            // stripTrailingZeros drops padding, so a computed 2.50 is stored as 2.5.
            this.getModel().setValue("trainlength",tenureTime.stripTrailingZeros());
            this.getModel().setValue("trainlengthunit",tenureTimes.get(1));
        }
    }
}
