// Stand-in for the platform's grouped data set: a count per group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<Map<String, Object>> values;
    private final String[] fields;
    private String countName;

    GroupbyDataSet(List<Map<String, Object>> values, String[] fields) {
        this.values = values;
        this.fields = fields;
    }

    public GroupbyDataSet count(String name) {
        countName = name;
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> value : values) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(value.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    row.put(fields[i], k.get(i));
                }
                row.put(countName, 0);
                return row;
            });
            group.put(countName, (Integer) group.get(countName) + 1);
        }
        return new DataSet(new ArrayList<>(groups.values()), true);
    }
}
