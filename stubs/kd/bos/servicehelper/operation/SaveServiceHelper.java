// Stand-in of the platform's kd.bos.servicehelper.operation.SaveServiceHelper: an entity that the
// platform keeps in a table of the database is inserted there (in the open transaction, if any);
// any other goes to the host's entity store, entry rows without an id getting one. Where a form
// layout named after the entity exists (type "form"), it serves as the entity's metadata: a
// reference field set by its id is stored as the referenced object, and an empty create-date field
// (type "CreateDateEdit") gets the save time.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import host.FormView;
import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SaveServiceHelper {
    /** Entity -> table, and field -> column. */
    private static final Map<String, String> TABLES = Map.of(
        "perm_userrole_multype", "t_perm_userrole",
        "perm_usrgrprole", "t_perm_usrgrprole");
    private static final Map<String, Map<String, String>> COLUMNS = Map.of(
        "perm_userrole_multype", columns("itemclasstypefield", "fdimtype", "itemclass", "forgid",
            "includesuborg", "fisincludesuborg", "user", "fuserid", "role", "froleid", "source", "fsource",
            "starttime", "fstarttime", "endtime", "fendtime"),
        "perm_usrgrprole", columns("dimtype", "fdimtype", "dimid", "fdimid", "includesub", "fincludesub",
            "usrgrpid", "fusrgrpid", "role", "froleid"));

    private static Map<String, String> columns(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            String table = TABLES.get(obj.getEntityName());
            if (table == null) {
                JSONObject layout = FormView.layout(obj.getEntityName());
                if (layout != null && "form".equals(layout.getString("type")) && layout.getJSONObject("controls") != null) {
                    applyMetadata(obj, layout.getJSONObject("controls"));
                }
                giveEntryIds(obj);
                Host.get().store.save(obj);
                continue;
            }
            Map<String, String> cols = COLUMNS.get(obj.getEntityName());
            StringJoiner names = new StringJoiner(",");
            StringJoiner marks = new StringJoiner(",");
            Object[] params = new Object[cols.size()];
            int i = 0;
            for (Map.Entry<String, String> c : cols.entrySet()) {
                names.add(c.getValue());
                marks.add("?");
                Object v = obj.get(c.getKey());
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                params[i++] = v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
            }
            DB.execute(DBRoute.base, "insert into " + table + " (" + names + ") values (" + marks + ")", params);
        }
        return objs;
    }

    private static void applyMetadata(DynamicObject obj, JSONObject controls) {
        for (String field : controls.keySet()) {
            JSONObject def = controls.getJSONObject(field);
            String entry = def.getString("entry");
            if ("CreateDateEdit".equals(def.getString("type")) && entry == null && obj.get(field) == null) {
                obj.set(field, new Date());
            }
            String entity = def.getString("entity");
            if (entity == null) {
                continue;
            }
            if (entry == null) {
                if (obj.get(field) != null) {
                    obj.set(field, reference(entity, obj.get(field)));
                }
            } else if (obj.get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(entry)) {
                    row.set(field, reference(entity, row.get(field)));
                }
            }
        }
    }

    private static Object reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Collection) {
            return value;
        }
        DynamicObject ref = new DynamicObject(entity);
        DynamicObject stored = Host.get().store.byId(entity, value);
        if (stored != null) {
            ref.values().putAll(stored.values());
        }
        ref.set("id", value);
        return ref;
    }

    private static void giveEntryIds(DynamicObject obj) {
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getPkValue() == null || "0".equals(String.valueOf(row.getPkValue()))) {
                        row.set("id", Host.get().store.newId());
                    }
                    giveEntryIds(row);
                }
            }
        }
    }
}
