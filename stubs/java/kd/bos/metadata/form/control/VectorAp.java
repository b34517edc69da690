// Stand-in for the platform's vector icon metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) {
        put("fontclass", fontClass);
    }

    public void setNeedHoverClass(boolean hover) {
        put("hover", hover);
    }
}
