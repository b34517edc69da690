// Stand-in for the platform's text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void setFocus(boolean focus) {
        state().put("focus", focus);
    }
}
