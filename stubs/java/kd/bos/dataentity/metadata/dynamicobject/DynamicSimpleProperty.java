// Stand-in for the platform's simple (single value) field.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name) {
        setName(name);
    }

    /**
     * This stub ignores the type and default value; the platform's property keeps both.
     */
    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        setName(name);
    }
}
