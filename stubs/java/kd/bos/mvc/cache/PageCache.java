// Stand-in for the platform's page cache of one page id, kept by the platform stand-in.
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.runner.Platform;

public class PageCache implements IPageCache {
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = Platform.get().pageCache(pageId);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> all) {
        values.putAll(all);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
