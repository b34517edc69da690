// Stand-in for the HR base module's JSON helpers, handed on to fastjson.
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HRJSONUtils {
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }

    /** A generic type from JSON, e.g. a HashMap with String keys and enum values. */
    public static <T> T cast(String json, Class<T> type, Class<?>... typeArguments) throws IOException {
        return JSON.parseObject(json, new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return typeArguments;
            }

            @Override
            public Type getRawType() {
                return type;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        });
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }

    /** A custom parameter as a long: a number or its text; null when empty. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null || "".equals(value.toString())) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public static Map<String, Object> convertJSONObjectToMap(Object json) {
        return json instanceof JSONObject ? ((JSONObject) json).getInnerMap() : JSON.parseObject(JSON.toJSONString(json)).getInnerMap();
    }
}
