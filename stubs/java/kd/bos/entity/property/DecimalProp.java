// Stand-in for the platform's decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
