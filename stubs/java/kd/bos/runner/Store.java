// Part of the platform stand-in: the in-memory data store, a table of records per entity. A
// form id whose metadata names another entity reads and writes that entity's table. References
// are kept as ids and filled in with the referenced record when a record is read.
package kd.bos.runner;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Store {
    private static final int REF_DEPTH = 3;
    private Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private long lastId = 1000000000000L;

    /** The table an entity or form id reads and writes. */
    public String table(String entity) {
        return Platform.get().meta(entity).entity;
    }

    public long genLongId() {
        return ++lastId;
    }

    public DynamicObject newRecord(String entity) {
        DynamicObject record = new DynamicObject(Platform.get().entityType(entity));
        record.set("id", 0L);
        return record;
    }

    /** Inserts or updates a record; a record without an id gets a new one. */
    public DynamicObject save(String entity, DynamicObject record) {
        String table = table(entity);
        long id = record.getLong("id");
        if (id == 0L) {
            id = genLongId();
            record.set("id", id);
        }
        lastId = Math.max(lastId, id);
        assignRowIds(record);
        rows(table).put(id, copy(record, Platform.get().meta(table), true, 0));
        return record;
    }

    public DynamicObject load(String entity, Object id) {
        return load(table(entity), id, 0);
    }

    private DynamicObject load(String table, Object id, int depth) {
        if (id == null || "".equals(id.toString())) {
            return null;
        }
        DynamicObject stored = rows(table).get(Long.valueOf(id.toString()));
        if (stored == null) {
            return null;
        }
        DynamicObject record = copy(stored, Platform.get().meta(table), false, depth);
        Kinds.fillEmpty(Platform.get().meta(table), record);
        return record;
    }

    /** The stored records of these ids, in their order; ids without a record are left out. */
    public DynamicObject[] load(String entity, Object[] ids) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = load(entity, id);
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    public List<DynamicObject> all(String entity) {
        String table = table(entity);
        List<DynamicObject> records = new ArrayList<>();
        for (Long id : new ArrayList<>(rows(table).keySet())) {
            records.add(load(table, id, 0));
        }
        return records;
    }

    public boolean delete(String entity, Object id) {
        return rows(table(entity)).remove(Long.valueOf(id.toString())) != null;
    }

    public Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), copy(row.getValue(), null, true, 0));
            }
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    private Map<Long, DynamicObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    private void assignRowIds(DynamicObject record) {
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", genLongId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    /**
     * Copies a record. Stored (collapse): a reference becomes an id-only record. Read (expand):
     * an id-only reference is filled in from its entity's table.
     */
    private DynamicObject copy(DynamicObject source, FormMeta meta, boolean collapse, int depth) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.values().entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            String refEntity = meta == null ? null : meta.refEntity(name);
            boolean ref = meta != null && "ref".equals(meta.kind(name));
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, meta, collapse, depth));
                }
                value = rows;
            } else if (ref && collapse && value != null && !"".equals(value) && !"0".equals(value.toString())) {
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                DynamicObject stub = new DynamicObject(new DynamicObjectType(refEntity));
                stub.set("id", Long.valueOf(id.toString()));
                value = stub;
            } else if (ref && collapse) {
                value = null;
            } else if (value instanceof DynamicObject) {
                DynamicObject inner = (DynamicObject) value;
                DynamicObject loaded = !collapse && ref && depth < REF_DEPTH && inner.values().size() == 1
                        ? load(table(refEntity), inner.getPkValue(), depth + 1) : null;
                value = loaded != null ? loaded : copy(inner, null, collapse, depth);
            } else if (value instanceof Date) {
                value = new Timestamp(((Date) value).getTime());
            } else if (collapse && meta != null && value != null) {
                value = Kinds.value(meta.kind(name), null, value);
            }
            target.set(name, value);
        }
        return target;
    }
}
