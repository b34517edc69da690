// Stand-in for the platform's data set: rows read one by one, and grouping with counts.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet {
    private final Iterator<Row> rows;
    private final List<Map<String, Object>> values;

    public DataSet(List<DynamicObject> records) {
        values = new ArrayList<>();
        for (DynamicObject record : records) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : record.values().keySet()) {
                Object value = record.get(field);
                row.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            values.add(row);
        }
        rows = toRows(values).iterator();
    }

    DataSet(List<Map<String, Object>> values, boolean grouped) {
        this.values = values;
        rows = toRows(values).iterator();
    }

    private static List<Row> toRows(List<Map<String, Object>> values) {
        List<Row> list = new ArrayList<>();
        for (Map<String, Object> value : values) {
            list.add(new Row(value));
        }
        return list;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(values, fields);
    }
}
