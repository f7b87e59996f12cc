// Stand-in of the platform's kd.bos.permission.cache.helper.UserGroupHelper: user groups' roles
// (t_perm_usrgrprole) and members (store entity bos_usergroupstaff: usergroup, user).
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.UgRoleDim;

public class UserGroupHelper {
    public static Long getCountByUgId(Long ugId, String dimType) {
        return DB.query(DBRoute.base, "select count(*) from t_perm_usrgrprole where fusrgrpid = ? and fdimtype = ?",
            new Object[] {ugId, dimType}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The groups' rows of the dimension type; a non-null id set limits groups or dimensions. */
    public static List<UgRoleDim> getUsrGrpRoleList(Object roleIds, Object userIds, Set<Long> ugIds,
        Set<Long> dimIds, String dimType) {
        if (ugIds != null && ugIds.isEmpty() || dimIds != null && dimIds.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder sql = new StringBuilder("select fusrgrpid, froleid, fdimid, fdimtype, fincludesub"
            + " from t_perm_usrgrprole where fdimtype = ?");
        List<Object> params = new ArrayList<>();
        params.add(dimType);
        in(sql, params, "fusrgrpid", ugIds);
        in(sql, params, "fdimid", dimIds);
        sql.append(" order by fusrgrpid, fdimid, froleid");
        return DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            List<UgRoleDim> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new UgRoleDim(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getString(4), rs.getString(5)));
            }
            return rows;
        });
    }

    /** The members of the groups. */
    public static Set<Long> getUserListBySet(Set<Long> ugIds) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject row : Host.get().store.find("bos_usergroupstaff", new QFilter("usergroup", "in", ugIds))) {
            users.add(row.getLong("user"));
        }
        return users;
    }

    private static void in(StringBuilder sql, List<Object> params, String column, Set<Long> ids) {
        if (ids != null) {
            sql.append(" and ").append(column).append(" in (")
                .append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(')');
            params.addAll(ids);
        }
    }
}
