// Stand-in for the HR base module's export column: a field and its caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private final String field;
    private final String caption;

    public HRExportHeadObject(String field, String caption) {
        this.field = field;
        this.caption = caption;
    }

    public String getField() {
        return field;
    }

    public String getCaption() {
        return caption;
    }
}
