// Stand-in for the platform's picture field.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
