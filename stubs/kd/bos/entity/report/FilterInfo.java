// Stand-in of the platform's kd.bos.entity.report.FilterInfo: the values of a report's filter
// fields (a multi-select holds its basedata objects, and is null when nothing is picked) and the
// grid's header filters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public String getString(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream().map(o -> String.valueOf(o.getPkValue()))
                .collect(Collectors.joining(","));
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v == null ? null : v.toString();
    }

    public long getLong(String key) {
        String v = getString(key);
        return v == null || v.isEmpty() ? 0L : Long.parseLong(v);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
