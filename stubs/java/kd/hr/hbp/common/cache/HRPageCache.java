// Stand-in for the HR base module's page cache: values kept as JSON in a page's cache.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

public class HRPageCache {
    private final IPageCache cache;

    public HRPageCache(String pageId) {
        this(new PageCache(pageId));
    }

    public HRPageCache(IFormView view) {
        this(view.getPageCache());
    }

    public HRPageCache(IPageCache cache) {
        this.cache = cache;
    }

    public <T> T get(String key, Class<T> type) {
        String json = cache.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    public void put(String key, Object value) {
        cache.put(key, JSON.toJSONString(value));
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
