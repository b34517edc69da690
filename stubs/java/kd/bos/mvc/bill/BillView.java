// Part of the platform stand-in: a page of a bill or base-data record.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormMeta;

public class BillView extends FormView {
    public BillView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    public void setBillStatus(BillOperationStatus status) {
        getFormShowParameter().setStatus(status == BillOperationStatus.VIEW ? OperationStatus.VIEW
                : status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }
}
