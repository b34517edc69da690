// Stand-in for the platform's entity type: its name and fields. A field set on a record that the
// type does not know yet is added to it as a simple field.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Cloneable {
    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType localeType;
    private DynamicCollectionProperty localeProperty;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds a field of this name where the type has none. */
    public void ensure(String field) {
        if (!properties.containsKey(field)) {
            properties.add(new DynamicSimpleProperty(field));
        }
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        properties.add(property);
    }

    public void registerComplexProperty(DynamicComplexProperty property) {
        properties.add(property);
    }

    public void registerCollectionProperty(DynamicCollectionProperty property) {
        properties.add(property);
    }

    public DynamicObjectType getOrCreateLocaleType() {
        if (localeType == null) {
            localeType = new DynamicObjectType(name + "_l");
        }
        return localeType;
    }

    public IDataEntityProperty getLocaleProperty() {
        if (localeProperty == null) {
            localeProperty = new DynamicCollectionProperty();
            localeProperty.setName("multilanguagetext");
            localeProperty.setItemType(getOrCreateLocaleType());
        }
        return localeProperty;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(properties);
        return copy;
    }
}
