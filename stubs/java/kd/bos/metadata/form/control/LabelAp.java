// Stand-in for the platform's label metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setTextAlign(String align) {
        put("textalign", align);
    }

    public void setAutoTextWrap(boolean wrap) {
        put("autotextwrap", wrap);
    }

    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        return label;
    }

    public void setLabelStyle(String style) {
        put("labelstyle", style);
    }
}
