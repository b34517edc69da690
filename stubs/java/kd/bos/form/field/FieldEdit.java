// Stand-in for the platform's field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;

    public String getFieldKey() {
        return key;
    }

    public void setFieldKey(String fieldKey) {
        this.key = fieldKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setMustInput(boolean mustInput) {
        state().put("mustinput", mustInput);
    }

    public void setVisible(String key, boolean visible) {
        state().put("visible", visible);
    }
}
