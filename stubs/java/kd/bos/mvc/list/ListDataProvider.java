// Stand-in for the platform's list data provider: the list's records passing its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Platform;

public class ListDataProvider {
    private String entity;
    private List<QFilter> filters = new ArrayList<>();
    private Map<String, String> joins = new HashMap<>();

    /** Set by the platform before the list asks for data; a join alias reads the record's field. */
    public void setQuery(String entity, List<QFilter> filters, Map<String, String> joins) {
        this.entity = entity;
        this.filters = filters;
        this.joins = joins;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Platform.get().entityType(entity));
        for (DynamicObject row : Platform.get().store().all(entity)) {
            for (Map.Entry<String, String> join : joins.entrySet()) {
                row.set(join.getKey(), row.get(join.getValue()));
            }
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
