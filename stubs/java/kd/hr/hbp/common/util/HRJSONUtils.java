// Stand-in for the HR base module's JSON helpers, handed on to fastjson.
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {
    public static <T> T cast(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
