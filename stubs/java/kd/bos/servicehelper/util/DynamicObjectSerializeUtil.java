// Stand-in for the platform's record serialization: records as JSON and back, references by id.
package kd.bos.servicehelper.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.runner.Platform;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] records, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object record : records) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : ((DynamicObject) record).values().entrySet()) {
                Object value = field.getValue();
                values.put(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            array.add(values);
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(json);
        Object[] records = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            records[i] = Platform.get().record(type.getName(), (JSONObject) array.get(i));
        }
        return records;
    }
}
