// Stand-in of the platform's kd.bos.dataentity.entity.DynamicObject: a map of field values; a
// reference holds the referenced DynamicObject, an entry a DynamicObjectCollection. Getters take
// dotted paths ("roleid.number"), and "x_id" reads the id of reference x.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(DynamicObjectType type) {
        this(type.getName());
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String path) {
        String key = findKey(path);
        if (key != null) {
            return values.get(key);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
            return null;
        }
        if (path.endsWith("_id")) {
            Object ref = get(path.substring(0, path.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // An unknown name gives null in this stub, whereas the platform's DynamicObject throws for
        // a property that its type does not define.
        return null;
    }

    private String findKey(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        String key = findKey(name);
        values.put(key == null ? name : key, value);
    }

    public String getString(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof LocaleString ? v.toString() : String.valueOf(v);
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String path) {
        Object v = get(path);
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            // a date loaded from JSON text
            String text = (String) v;
            return java.sql.Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
        }
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(path);
        if (v == null && !path.contains(".")) {
            values.put(path, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
