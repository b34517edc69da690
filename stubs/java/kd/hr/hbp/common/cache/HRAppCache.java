// Stand-in for the HR base module's application cache: values kept as JSON per app.
package kd.hr.hbp.common.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.runner.Platform;

public class HRAppCache {
    public static IHRAppCache get(String appId) {
        Map<String, String> values = Platform.get().appCache(appId);
        return new IHRAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                String json = values.get(key);
                return json == null ? null : JSON.parseObject(json, type);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, JSON.toJSONString(value));
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
