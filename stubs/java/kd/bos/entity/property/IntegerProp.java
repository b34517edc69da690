// Stand-in for the platform's integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
