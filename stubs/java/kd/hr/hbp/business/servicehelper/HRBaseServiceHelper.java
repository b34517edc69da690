// Stand-in for the HR base module's data service of one entity: reads and writes the platform
// stand-in's store. Queries return whole records, whatever fields the select names.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Platform;
import kd.bos.runner.Store;
import kd.hr.hbp.business.dao.IHRBaseDao;

public class HRBaseServiceHelper implements IHRBaseDao {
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

    public DynamicObject generateEmptyDynamicObject(String entity) {
        return store().newRecord(entity);
    }

    @Override
    public DynamicObject getEmptyDynamicObject() {
        return generateEmptyDynamicObject();
    }

    @Override
    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    @Override
    public DynamicObject[] query(String select, QFilter filter) {
        return query(select, new QFilter[]{filter});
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

    @Override
    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] found = query(select, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject queryOne(String select, QFilter filter) {
        return queryOne(select, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String select, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        DynamicObject[] found = query(select, filters, orderBy);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        return queryOne(select, filters);
    }

    public DynamicObject queryOriginalOne(String select, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return query(select, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return new DynamicObjectCollection(Arrays.asList(query(select, filters)));
    }

    @Override
    public DynamicObjectCollection queryColl(String select, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(Arrays.asList(query(select, filters, orderBy)));
    }

    /** Rows of the records, for counting and grouping. */
    public DataSet queryDataSet(String algoKey, String select, QFilter[] filters) {
        return new DataSet(Arrays.asList(query(select, filters)));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return store().load(entityName, pks);
    }

    public DynamicObject loadSingle(Object pk) {
        return store().load(entityName, pk);
    }

    public boolean isExists(Object pk) {
        return loadSingle(pk) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return query(null, filters).length > 0;
    }

    @Override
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

    @Override
    public void updateOne(DynamicObject record) {
        saveOne(record);
    }

    @Override
    public void update(DynamicObject[] records) {
        save(records);
    }

    public void deleteOne(Object pk) {
        store().delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            deleteOne(pk);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : query(null, filters)) {
            deleteOne(record.getPkValue());
        }
    }
}
