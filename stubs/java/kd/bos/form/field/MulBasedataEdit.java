// Stand-in for the platform's multi-reference field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
