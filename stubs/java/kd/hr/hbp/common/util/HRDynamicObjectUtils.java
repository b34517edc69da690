// Stand-in for the HR base module's record helpers.
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {
    /** A record's fields as a map; a reference as its id. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : record.values().entrySet()) {
            Object value = field.getValue();
            map.put(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }
}
