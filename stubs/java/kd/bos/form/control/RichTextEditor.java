// Stand-in for the platform's rich text editor.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    public void setText(String text) {
        state().put("text", text);
    }

    public String getText() {
        return (String) state().get("text");
    }
}
