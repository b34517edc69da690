// Stand-in for the HR base module's data service of one entity: reads and writes the platform
// stand-in's store. Queries return whole records, whatever fields the select names.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Platform;
import kd.bos.runner.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private Store store() {
        return Platform.get().store();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return store().newRecord(entityName);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    /** Records passing every filter, sorted by "field [asc|desc], ..." where an order is given. */
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : store().all(entityName)) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass &= filter == null || filter.test(row);
            }
            if (pass) {
                found.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> {
                    Integer c = QFilter.compare(a.get(words[0]), b.get(words[0]));
                    return c == null ? (a.get(words[0]) == null ? -1 : 1) : c;
                };
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            found.sort(order);
        }
        return found.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] found = query(select, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return store().load(entityName, pk);
    }

    public Object saveOne(DynamicObject record) {
        return store().save(entityName, record).getPkValue();
    }

    public Object[] save(DynamicObject[] records) {
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            ids[i] = saveOne(records[i]);
        }
        return ids;
    }

    public void updateOne(DynamicObject record) {
        saveOne(record);
    }

    public void update(DynamicObject[] records) {
        save(records);
    }
}
