// Stand-in for the platform's list (and picker) show parameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private boolean lookUp;

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * Ignored in this stub; the platform's parameter sets whether one or many rows can be picked.
     */
    public void setMultiSelect(boolean multiSelect) {
    }

    public void setListFilterParameter(ListFilterParameter parameter) {
        listFilterParameter.getQFilters().clear();
        listFilterParameter.getQFilters().addAll(parameter.getQFilters());
    }
}
