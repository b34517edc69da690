// Stand-in for the platform's list data provider: the list's records passing its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Platform;

public class ListDataProvider {
    private String entity;
    private List<QFilter> filters = new ArrayList<>();

    /** Set by the platform before the list asks for data. */
    public void setQuery(String entity, List<QFilter> filters) {
        this.entity = entity;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Platform.get().entityType(entity));
        for (DynamicObject row : Platform.get().store().all(entity)) {
            boolean pass = true;
            for (QFilter filter : filters) {
                pass &= filter == null || filter.test(row);
            }
            if (pass) {
                rows.add(row);
            }
        }
        return new DynamicObjectCollection(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
    }
}
