// Stand-in for the platform's combo field.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
