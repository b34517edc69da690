// Stand-in for the HR base module's custom image control metadata (an avatar with a delete mark).
package kd.hr.hbp.common.customControl;

import kd.bos.metadata.form.ControlAp;

public class CustomImageAp extends ControlAp {
    public void setPath(String path) {
        put("path", path);
    }

    public void setDelStyle(String delStyle) {
        put("delstyle", delStyle);
    }

    /** The custom control's metadata, to place in a panel. */
    public ControlAp getCustomControlAp() {
        return this;
    }
}
