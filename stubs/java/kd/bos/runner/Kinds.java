// Part of the platform stand-in: the field kinds of the metadata and the values they hold. A
// reference holds the referenced record, int an Integer (0 unset), long a Long (0 unset), decimal
// a BigDecimal (0 unset), boolean a Boolean (false unset), text a String ("" unset), locale a
// multilingual value, date a date, mulref rows that each hold a referenced record (fbasedataid)
// and its id (fbasedataid_id).
package kd.bos.runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Kinds {
    /** A value as a field of this kind holds it; values of other kinds stay as they are. */
    public static Object value(String kind, String refEntity, Object value) {
        if (kind == null) {
            return value;
        }
        switch (kind) {
            case "ref":
                if (value instanceof DynamicObject || value == null) {
                    return value;
                }
                return "".equals(value.toString()) || "0".equals(value.toString()) ? null
                        : Platform.get().store().load(refEntity, value);
            case "mulref":
                return value instanceof DynamicObjectCollection ? value : mulRef(refEntity, value);
            case "long":
                return value == null || "".equals(value) ? 0L
                        : value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO
                        : value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "int":
                return value == null || "".equals(value) ? 0
                        : value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
            case "boolean":
                return value instanceof Boolean ? value
                        : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "text":
                return value == null ? "" : value instanceof String ? value : value.toString();
            case "locale":
                return value == null ? new OrmLocaleValue("") : value instanceof OrmLocaleValue ? value
                        : new OrmLocaleValue(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString());
            case "date":
                return value instanceof String ? Platform.parseDate((String) value) : value;
            default:
                return value;
        }
    }

    /** Whether a field of this kind has an empty value that an unset field reads. */
    public static boolean hasEmpty(String kind) {
        return kind != null && Arrays.asList("int", "long", "decimal", "boolean", "text", "locale", "mulref").contains(kind);
    }

    private static DynamicObjectCollection mulRef(String refEntity, Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof Object[]) {
            ids.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            ids.addAll((Collection<?>) value);
        } else if (value != null && !"".equals(value.toString())) {
            ids.add(value);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("mulref"));
        for (Object id : ids) {
            Object key = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : Long.valueOf(id.toString());
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", Platform.get().store().load(refEntity, key));
            row.set("fbasedataid_id", key);
        }
        return rows;
    }

    /**
     * Makes a record's fields hold what their kinds hold: present values converted, unset fields
     * of a kind with an empty value given that value, in the record and its entry rows.
     */
    public static void fillEmpty(FormMeta meta, DynamicObject record) {
        for (String field : meta.fields.keySet()) {
            String kind = meta.kind(field);
            String entry = meta.entryOf(field);
            if (!hasEmpty(kind)) {
                continue;
            }
            if (entry == null) {
                record.set(field, value(kind, meta.refEntity(field), record.get(field)));
            } else if (record.containsProperty(entry) && record.get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) record.get(entry)) {
                    row.set(field, value(kind, meta.refEntity(field), row.get(field)));
                }
            }
        }
    }
}
