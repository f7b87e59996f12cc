// Stand-in of the platform's kd.bos.servicehelper.runmode.RunModeServiceHelper: the blacklists of
// the standard edition are the entity store's "bos_blacklist" rows {type: cloud|app|form, value};
// a form is named by its design id or number (t_meta_entitydesign). The lists come back quoted
// for SQL ('a','b'), or "" when empty.
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {
    public static String getCloudIdsFromBlackList() {
        return sqlList(values("cloud"));
    }

    public static String getAppIdFromBlacklist() {
        return sqlList(values("app"));
    }

    public static String getEntityIdFromBlacklist() {
        return sqlList(forms("fid"));
    }

    public static String getEntityNumFromBlacklist(String appNumber) {
        return sqlList(forms("fnumber"));
    }

    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String property) {
        return notIn(filters, property, values("app"));
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String property) {
        return notIn(filters, property, forms("fid"));
    }

    private static List<String> values(String type) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : Host.get().store.find("bos_blacklist", new QFilter("type", "=", type))) {
            values.add(row.getString("value"));
        }
        return values;
    }

    /** The column (fid or fnumber) of the blacklisted forms' designs. */
    private static List<String> forms(String column) {
        List<String> forms = values("form");
        if (forms.isEmpty()) {
            return forms;
        }
        String marks = String.join(",", Collections.nCopies(forms.size(), "?"));
        List<Object> params = new ArrayList<>(forms);
        params.addAll(forms);
        return DB.query(DBRoute.meta, "select " + column + " from t_meta_entitydesign where fid in (" + marks
            + ") or fnumber in (" + marks + ")", params.toArray(), rs -> {
                List<String> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
                return result;
            });
    }

    private static String sqlList(List<String> values) {
        StringJoiner j = new StringJoiner(",");
        values.forEach(v -> j.add("'" + v.replace("'", "''") + "'"));
        return j.toString();
    }

    private static QFilter[] notIn(QFilter[] filters, String property, List<String> values) {
        if (values.isEmpty()) {
            return filters;
        }
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter(property, "not in", values));
        return all.toArray(new QFilter[0]);
    }

    /** The deployment mode is the system parameter "galaxymode" (first "perm_param" row). */
    public static boolean isGalaxyMode() {
        List<DynamicObject> rows = Host.get().store.rows("perm_param");
        return !rows.isEmpty() && rows.get(0).getBoolean("galaxymode");
    }
}
