// Stand-in for the platform's collection of an entity type's fields, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(List<IDataEntityProperty> properties) {
        for (IDataEntityProperty property : properties) {
            add(property);
        }
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        IDataEntityProperty old = byName.put(property.getName(), property);
        if (old != null) {
            remove(old);
        }
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }
}
