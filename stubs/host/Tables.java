// Host: the entities that the platform keeps in tables of its database; the entity store reads and
// writes them there, so that an entity and the tables that the SQL reads are one source.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

final class Tables {
    /**
     * Entity -> its table and columns ("field column", or "field column entity" for a reference;
     * "id fid" for the key), then child tables whose fid holds the row's id: a "_l" table holds
     * the row's fields in the current language, an "entry.field" column makes one entry row each.
     */
    private static final Map<String, String[]> TABLES = Map.of(
        "perm_userperm", new String[] {"t_perm_userperm", "id fid"},
        "perm_userrole_multype", new String[] {"t_perm_userrole", "itemclasstypefield fdimtype, itemclass forgid,"
            + " includesuborg fisincludesuborg, user fuserid, role froleid, source fsource, starttime fstarttime, endtime fendtime"},
        "perm_usrgrprole", new String[] {"t_perm_usrgrprole",
            "dimtype fdimtype, dimid fdimid, includesub fincludesub, usrgrpid fusrgrpid, role froleid"},
        "perm_role", new String[] {"t_perm_role", "id fid, number fnumber, enable fenable, issystem fissystem,"
            + " creator fcreatorid", "t_perm_role_l", "name fname"},
        "perm_roleperm", new String[] {"t_perm_roleperm", "id fid, roleid froleid perm_role", "t_perm_rolepermdetial",
            "roleperm.bizapp fbizappid bos_devportal_bizapp, roleperm.entity fentitytypeid bos_entityobject,"
            + " roleperm.permitem fpermitemid perm_permitem"});

    private Tables() {
    }

    static boolean has(String entity) {
        return TABLES.containsKey(entity);
    }

    /** The entity's rows, read from its tables. */
    static List<DynamicObject> read(String entity) {
        String[] spec = TABLES.get(entity);
        List<DynamicObject> rows = select(entity, spec[0], spec[1], null);
        for (DynamicObject row : rows) {
            for (int t = 2; t < spec.length; t += 2) {
                String entry = entry(spec[t + 1]);
                DynamicObjectCollection entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
                for (DynamicObject child : select(entry, spec[t], spec[t + 1], row.getPkValue())) {
                    if (entryRows == null) {
                        row.values().putAll(child.values());
                    } else {
                        entryRows.add(child);
                    }
                }
            }
        }
        return rows;
    }

    /** Inserts the row, or (keyed by id) replaces it in place; false when no table holds it. */
    static boolean write(Store store, DynamicObject obj) {
        String[] spec = TABLES.get(obj.getEntityName());
        if (spec == null) {
            return false;
        }
        boolean keyed = spec[1].startsWith("id ");
        if (keyed && (obj.getPkValue() == null || "0".equals(String.valueOf(obj.getPkValue())))) {
            obj.set("id", store.newId());
        }
        insert((keyed ? "merge into " : "insert into ") + spec[0], "", keyed ? " key (fid)" : "", spec[1], obj, new Object[0]);
        String id = String.valueOf(obj.getPkValue());
        for (int t = 2; t < spec.length; t += 2) {
            boolean local = spec[t].endsWith("_l");
            Object[] link = local ? new Object[] {id, lang()} : new Object[] {id};
            DB.execute(DBRoute.base, "delete from " + spec[t] + " where fid = ?" + (local ? " and flocaleid = ?" : ""), link);
            String entry = entry(spec[t + 1]);
            for (DynamicObject row : entry == null ? List.of(obj) : obj.getDynamicObjectCollection(entry)) {
                insert("insert into " + spec[t], local ? "fid, flocaleid, " : "fid, ", "", spec[t + 1], row, link);
            }
        }
        return true;
    }

    static void delete(String entity, Object id) {
        String[] spec = TABLES.get(entity);
        for (int t = 0; t < spec.length; t += 2) {
            DB.execute(DBRoute.base, "delete from " + spec[t] + " where fid = ?", new Object[] {id});
        }
    }

    private static void insert(String into, String linkColumns, String key, String cols, DynamicObject row, Object[] link) {
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>(List.of(link));
        for (String[] c : columns(cols)) {
            Object v = row.get(c[0].substring(c[0].indexOf('.') + 1));
            names.add(c[1]);
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            params.add(v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
        }
        DB.execute(DBRoute.base, into + " (" + linkColumns + String.join(", ", names) + ")" + key + " values ("
            + "?, ".repeat(params.size() - 1) + "?)", params.toArray());
    }

    private static List<DynamicObject> select(String entity, String table, String cols, Object id) {
        String sql = "select * from " + table + (id == null ? "" : " where fid = ?") + (table.endsWith("_l") ? " and flocaleid = ?" : "");
        Object[] params = id == null ? null : table.endsWith("_l") ? new Object[] {id, lang()} : new Object[] {id};
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(entity);
                for (String[] c : columns(cols)) {
                    Object v = rs.getObject(c[1]);
                    row.set(c[0].substring(c[0].indexOf('.') + 1), v != null && c.length > 2 ? reference(c[2], v) : v);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = Host.get().store.byId(entity, id);
        if (ref == null) {
            ref = new DynamicObject(entity);
            ref.set("id", id);
        }
        return ref;
    }

    private static List<String[]> columns(String cols) {
        List<String[]> list = new ArrayList<>();
        for (String c : cols.split(",\\s*")) {
            list.add(c.trim().split("\\s+"));
        }
        return list;
    }

    /** The entry that the columns fill, or null. */
    private static String entry(String cols) {
        return cols.contains(".") ? cols.substring(0, cols.indexOf('.')).replaceAll(".*\\s", "") : null;
    }

    private static String lang() {
        return RequestContext.get().getLang().name();
    }
}
