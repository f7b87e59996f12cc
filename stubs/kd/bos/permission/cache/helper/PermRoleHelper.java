// Stand-in of the platform's kd.bos.permission.cache.helper.PermRoleHelper: a role's assignments
// in t_perm_userrole.
package kd.bos.permission.cache.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermRoleHelper {
    /** The role's user-dimension rows, of every dimension type. */
    public static Long getCountByRoleId(String roleId) {
        return DB.query(DBRoute.base, "select count(*) from t_perm_userrole where froleid = ?",
            new Object[] {roleId}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
