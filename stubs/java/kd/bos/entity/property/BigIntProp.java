// Stand-in for the platform's bigint field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
}
