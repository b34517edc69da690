// Stand-in for the platform's boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
