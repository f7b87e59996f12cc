/*
 * Thin wrapper that forwards get, put and remove to one page cache object, so that the cache can
 * be handed around as a single value.
 */
package kd.bos.permission.formplugin.util;

import kd.bos.form.IPageCache;

/**
 * 页面缓存的读写封装
 */
public class PermPageCacheUtil {

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
