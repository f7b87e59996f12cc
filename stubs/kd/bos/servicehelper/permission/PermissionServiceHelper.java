// Stand-in of the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: answers from
// the permission tables of the host database (the user's own grants and those of his enabled
// roles); an administrator is a user with a perm_admin row. An administrator manages the users
// whose department (bos_user entry "entryentity".dpt) is an org of his perm_admin rows' entry
// "entryentity" (org), or every user when a row has "alluser".
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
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

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId);
    }

    /** Null when the user is no administrator. */
    public static UserScopeResult getAdminChargeUser(long userId) {
        List<DynamicObject> rows = Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId));
        if (rows.isEmpty()) {
            return null;
        }
        Set<Object> orgs = new HashSet<>();
        for (DynamicObject row : rows) {
            if (row.getBoolean("alluser")) {
                return new UserScopeResult(true, new ArrayList<>());
            }
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                orgs.add(entry.get("org_id"));
            }
        }
        List<Long> users = new ArrayList<>();
        for (DynamicObject user : Host.get().store.rows("bos_user")) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (orgs.contains(job.get("dpt_id"))) {
                    users.add(user.getLong("id"));
                    break;
                }
            }
        }
        return new UserScopeResult(false, users);
    }

    /**
     * Deletes the users' own grants and role assignments, and takes them out of the groups that
     * have roles (perm_usrgrprole rows, in t_perm_usrgrprole, with that "usrgrpid").
     */
    public static boolean deleteUserPermission(List<Long> userIds, StringBuilder errInfo) {
        try {
            for (Long userId : userIds) {
                DB.execute(DBRoute.permission, "delete from t_perm_userpermdetail where fuserid = ?", new Object[] {userId});
                DB.execute(DBRoute.permission, "delete from t_perm_userrole where fuserid = ?", new Object[] {userId});
                for (DynamicObject staff : Host.get().store.find("bos_usergroupstaff", new QFilter("user", "=", userId))) {
                    Object group = staff.get("usergroup_id");
                    if (!Host.get().store.find("perm_usrgrprole", new QFilter("usrgrpid", "=", group)).isEmpty()) {
                        Host.get().store.rows("bos_usergroupstaff").remove(staff);
                    }
                }
            }
            return true;
        } catch (RuntimeException e) {
            errInfo.append(e.getMessage());
            return false;
        }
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
