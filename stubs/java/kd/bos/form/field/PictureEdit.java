// Stand-in for the platform's picture field editor.
package kd.bos.form.field;

public class PictureEdit extends FieldEdit {
}
