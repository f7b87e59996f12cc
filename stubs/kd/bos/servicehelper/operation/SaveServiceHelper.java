// Stand-in of the platform's kd.bos.servicehelper.operation.SaveServiceHelper: an entity that the
// platform keeps in a table of the database is inserted there (in the thread's transaction, if
// one is open); any other goes to the host's entity store.
package kd.bos.servicehelper.operation;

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
}
