/*
 * Wraps the page cache of one page id so that values are stored as JSON strings and read back as a
 * requested class.
 */
package kd.hr.heo.formplugin.web;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 入职基础信息页面缓存
 **/
public class OnBrdBillEditPageCache {
    private IPageCache pageCache;

    public OnBrdBillEditPageCache(String pageId) {
        // Each instance works only on the cache entries of the given page id.
        this.pageCache = new PageCache(pageId);
    }

    public void put(String keyName, Object value) {
        pageCache.put(keyName, SerializationUtils.toJsonString(value));
    }

    public <T> T get(String keyName, Class<T> clazz) {
        String json = pageCache.get(keyName);
        // A missing or empty entry returns null instead of being deserialized.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return (T) SerializationUtils.fromJsonString(json, clazz);
    }

    public void remove(String keyName) {
        this.pageCache.remove(keyName);
    }
}
