// Stand-in of the platform's kd.bos.permission.cache.helper.OrgUserHelper: users' roles on
// dimensions, read from t_perm_userrole.
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.PermUserRole;

public class OrgUserHelper {
    /** The role's rows of the dimension type; a non-null id list limits users or dimensions. */
    public static List<PermUserRole> getByRoleAndDim(String roleId, Object orgIds, List<Long> userIds,
        List<Long> dimIds, String dimType) {
        return query(roleId, userIds, dimIds, dimType);
    }

    /** Every role's rows of the dimension type; a non-null id list limits users or dimensions. */
    public static List<PermUserRole> getByDimAndOther(Object roleIds, Object orgIds, List<Long> userIds,
        List<Long> dimIds, String dimType) {
        return query(null, userIds, dimIds, dimType);
    }

    public static Long getCountByUserId(Long userId, String dimType) {
        return DB.query(DBRoute.base, "select count(*) from t_perm_userrole where fuserid = ? and fdimtype = ?",
            new Object[] {userId, dimType}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static List<PermUserRole> query(String roleId, List<Long> userIds, List<Long> dimIds, String dimType) {
        if (userIds != null && userIds.isEmpty() || dimIds != null && dimIds.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder sql = new StringBuilder("select fuserid, forgid, froleid, fdimtype, fisincludesuborg,"
            + " fstarttime, fendtime from t_perm_userrole where fdimtype = ?");
        List<Object> params = new ArrayList<>();
        params.add(dimType);
        if (roleId != null) {
            sql.append(" and froleid = ?");
            params.add(roleId);
        }
        in(sql, params, "fuserid", userIds);
        in(sql, params, "forgid", dimIds);
        sql.append(" order by fuserid, forgid, froleid");
        return DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            List<PermUserRole> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new PermUserRole(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                    rs.getString(5), rs.getTimestamp(6), rs.getTimestamp(7)));
            }
            return rows;
        });
    }

    private static void in(StringBuilder sql, List<Object> params, String column, List<Long> ids) {
        if (ids != null) {
            sql.append(" and ").append(column).append(" in (")
                .append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(')');
            params.addAll(ids);
        }
    }
}
