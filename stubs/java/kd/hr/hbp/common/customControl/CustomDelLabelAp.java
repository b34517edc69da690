// Stand-in for the HR base module's custom label control metadata (a tag with a delete mark).
package kd.hr.hbp.common.customControl;

import kd.bos.metadata.form.ControlAp;

public class CustomDelLabelAp extends ControlAp {
    public void setText(String text) {
        put("text", text);
    }

    public void setTextAlign(String align) {
        put("textalign", align);
    }

    /** The custom control's metadata, to place in a panel. */
    public ControlAp getCustomControlAp() {
        return this;
    }
}
