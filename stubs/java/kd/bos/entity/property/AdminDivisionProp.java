// Stand-in for the platform's admindivision field.
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
}
