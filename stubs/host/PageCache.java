// Host: the page cache of one view.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public synchronized void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    String pageId;

    @Override
    public String getPageId() {
        return pageId;
    }
}
