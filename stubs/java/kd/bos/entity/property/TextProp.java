// Stand-in for the platform's text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
