// Stand-in for the platform's long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(boolean refId) {
    }
}
