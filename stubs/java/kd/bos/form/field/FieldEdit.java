// Stand-in for the platform's field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        state().put("mustinput", mustInput);
    }
}
