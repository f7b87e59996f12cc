// Stand-in of the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: answers from
// the permission tables of the host database (the user's own grants and those of his enabled
// roles); an administrator is a user with a perm_admin row.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;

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

    /** Clears the permission caches. */
    public static void clearAllCache() {
        CacheMrg.clearAllCache();
    }

    /** App id -> entity numbers that the roles grant (t_perm_roleperm, t_perm_rolepermdetial). */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return result;
        }
        String sql = "select distinct rpd.fbizappid, rpd.fentitytypeid from t_perm_roleperm rp"
            + " inner join t_perm_rolepermdetial rpd on rpd.fid = rp.fid where rp.froleid in ("
            + String.join(",", Collections.nCopies(roleIds.size(), "?")) + ") order by 1, 2";
        return DB.query(DBRoute.permission, sql, roleIds.toArray(), rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
            }
            return result;
        });
    }
}
