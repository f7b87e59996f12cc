// Stand-in of the platform's kd.bos.permission.cache.helper.DirectDisFunHelper: function
// permissions disabled directly for users, in t_perm_disfunperm.
package kd.bos.permission.cache.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DirectDisFunHelper {
    public static Long getCountByUserId(Long userId, String dimType) {
        return DB.query(DBRoute.permission, "select count(*) from t_perm_disfunperm where fuserid = ? and fdimtype = ?",
            new Object[] {userId, dimType}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
