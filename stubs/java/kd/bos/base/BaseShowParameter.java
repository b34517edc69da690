// Stand-in for the platform's show parameter of a base-data page: a form with a record's pk.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    public BaseShowParameter getShowParameter() {
        return this;
    }
}
