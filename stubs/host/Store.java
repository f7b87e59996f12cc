// Host: the platform's entity store, in memory: entity name -> DynamicObjects, loaded from JSON.
package host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Store {
    private final Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(900000000L);

    public synchronized void load(Path file) throws IOException {
        JSONObject root = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
        for (String entity : root.keySet()) {
            List<DynamicObject> rows = rows(entity);
            for (Object o : root.getJSONArray(entity)) {
                DynamicObject obj = toObject(entity, (JSONObject) o);
                if (!Tables.write(this, obj)) {
                    rows.removeIf(r -> sameId(r.getPkValue(), obj.getPkValue()));
                    rows.add(obj);
                }
            }
        }
    }

    private static boolean sameId(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }

    private DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    private Object toValue(String key, Object v) {
        if (v instanceof JSONObject) {
            return toObject(key, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (!array.isEmpty() && !(array.get(0) instanceof JSONObject)) {
                return new ArrayList<>(array);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            for (Object o : array) {
                rows.add(toObject(key, (JSONObject) o));
            }
            return rows;
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) {
            return ((BigDecimal) v).longValueExact();
        }
        return v;
    }

    /** Entities that are views of another's rows: the users-by-group list shows bos_user. */
    private static final Map<String, String> VIEWS = Map.of("bos_usergroup_user", "bos_user");

    /** An entity that the platform keeps in tables is read from them (see Tables). */
    public synchronized List<DynamicObject> rows(String entity) {
        if (Tables.has(entity)) {
            return Tables.read(entity);
        }
        return entities.computeIfAbsent(VIEWS.getOrDefault(entity, entity), k -> new ArrayList<>());
    }

    public synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.testAll(row, filters)) {
                result.add(row);
            }
        }
        return result;
    }

    public synchronized DynamicObject byId(String entity, Object pk) {
        for (DynamicObject row : rows(entity)) {
            if (sameId(row.getPkValue(), pk)) {
                return row;
            }
        }
        return null;
    }

    /** Inserts or replaces by id, in place; a row without id gets a new one. */
    public synchronized void save(DynamicObject obj) {
        if (Tables.write(this, obj)) {
            return;
        }
        if (obj.getPkValue() == null || "0".equals(String.valueOf(obj.getPkValue()))) {
            obj.set("id", ids.incrementAndGet());
        }
        List<DynamicObject> rows = rows(obj.getEntityName());
        int i = rows.indexOf(byId(obj.getEntityName(), obj.getPkValue()));
        if (i < 0) {
            rows.add(obj);
        } else {
            rows.set(i, obj);
        }
    }

    public synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> gone = find(entity, filters);
        if (Tables.has(entity)) {
            gone.forEach(r -> Tables.delete(entity, r.getPkValue()));
        } else {
            rows(entity).removeAll(gone);
        }
        return gone.size();
    }

    /**
     * The platform's query: one row per object, or per row of the entry that the fields or the
     * filters name ("entry.field"); each selected field ("a.b" or "a.b as x") holds a plain value,
     * a reference its id.
     */
    public synchronized List<DynamicObject> query(String entity, String fields, QFilter... filters) {
        List<String[]> selected = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                selected.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : rows(entity)) {
            for (DynamicObject view : flatten(obj, selected, filters)) {
                if (!QFilter.testAll(view, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(entity);
                for (String[] f : selected) {
                    Object v = view.get(f[0]);
                    row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(row);
            }
        }
        return result;
    }

    private static List<DynamicObject> flatten(DynamicObject obj, List<String[]> selected, QFilter... filters) {
        String entry = null;
        List<String> paths = new ArrayList<>();
        selected.forEach(f -> paths.add(f[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.add(f.getProperty());
                }
            }
        }
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && obj.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = p.substring(0, dot);
                break;
            }
        }
        if (entry == null) {
            return List.of(obj);
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject entryRow : (DynamicObjectCollection) obj.get(entry)) {
            DynamicObject view = new DynamicObject(obj.getEntityName());
            view.values().putAll(obj.values());
            view.set(entry, entryRow);
            views.add(view);
        }
        return views;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** The rows of every entity, for a transaction to restore. */
    public synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        entities.forEach((k, v) -> copy.put(k, v.stream().map(Store::copy).toList()));
        return copy;
    }

    /** A copy of a row that shares no entry rows with it (references stay shared). */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getEntityName());
        row.values().forEach((k, v) -> copy.values().put(k, v instanceof DynamicObjectCollection ? copy((DynamicObjectCollection) v) : v));
        return copy;
    }

    private static DynamicObjectCollection copy(DynamicObjectCollection rows) {
        return new DynamicObjectCollection(rows.getDynamicObjectType().getName(), rows.stream().map(Store::copy).toList());
    }

    public synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        entities.clear();
        snapshot.forEach((k, v) -> entities.put(k, new ArrayList<>(v)));
    }
}
