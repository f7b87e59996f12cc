// Stand-in of the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: answers from
// the permission tables of the host database (the user's own grants and those of his enabled
// roles); an administrator is a user with a perm_admin row.
package kd.bos.servicehelper.permission;

import host.Host;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    private static final String GRANTS = "select fbizappid, fentitytypeid, fpermitemid from t_perm_userpermdetail"
        + " where fuserid = ? union select rpd.fbizappid, rpd.fentitytypeid, rpd.fpermitemid"
        + " from t_perm_userrole ur inner join t_perm_role r on r.fid = ur.froleid and r.fenable = '1'"
        + " inner join t_perm_roleperm rp on rp.froleid = ur.froleid"
        + " inner join t_perm_rolepermdetial rpd on rpd.fid = rp.fid where ur.fuserid = ?";

    /** An administrator of that type: a perm_admin store row for the user. */
    public static boolean isAdminUser(long userId, String adminType) {
        return !Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId),
            new QFilter("type", "=", adminType)).isEmpty();
    }

    public static boolean isAdminUser(long userId) {
        return !Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId)).isEmpty();
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        String sql = "select count(*) from (" + GRANTS + ") g where g.fbizappid = ? and g.fentitytypeid = ?"
            + " and g.fpermitemid = ?";
        return DB.query(DBRoute.permission, sql, new Object[] {userId, userId, appId, entityNum, permItemId},
            rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static boolean checkUserBizApp(long userId, String appId) {
        String sql = "select count(*) from (" + GRANTS + ") g where g.fbizappid = ?";
        return DB.query(DBRoute.permission, sql, new Object[] {userId, userId, appId},
            rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** The stand-in services keep no caches: nothing to clear. */
    public static void clearAllCache() {
    }
}
