/*
 * Holds a static routine that removes a deleted general role's rows from the permission tables; it
 * has no form event handling of its own.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;

/**
 * 通用角色编辑
 */
public class RoleEditNewPlugin extends AbstractFormPlugin {

    /**
     * 删除通用角色的关联数据：功能权限、数据规则、数据权限、字段权限、用户分配、用户组分配、业务角色包含的该角色。
     * 分配删除后就无从得知持有该角色的用户，所以先刷新他们的应用缓存。
     *
     * @param roleId 已删除的通用角色id
     */
    public static void deleteRoleById(String roleId) {
        PermFormCommonUtil.refreshUserAppCache(Collections.singletonList(roleId));
        Object[] params = new Object[] { roleId };
        // Detail rows are found through a subquery on t_perm_roleperm, so they must be deleted
        // before those parent rows. If the order were reversed, the subquery would match nothing
        // and the detail rows would remain.
        DB.execute(DBRoute.permission,
                "delete from t_perm_rolepermdetial where fid in (select fid from t_perm_roleperm where froleid = ?)",
                params);
        // Each remaining statement is a separate DB.execute call that reuses the same one-element
        // parameter array holding the role id.
        DB.execute(DBRoute.permission, "delete from t_perm_roleperm where froleid = ?", params);
        DB.execute(DBRoute.permission, "delete from t_perm_roledatarules where froleid = ?", params);
        DB.execute(DBRoute.permission, "delete from t_perm_roledataperm where froleid = ?", params);
        DB.execute(DBRoute.permission, "delete from t_perm_rolefieldperm where froleid = ?", params);
        DB.execute(DBRoute.permission, "delete from t_perm_userrole where froleid = ?", params);
        DB.execute(DBRoute.permission, "delete from t_perm_usrgrprole where froleid = ?", params);
        DB.execute(DBRoute.permission, "delete from t_perm_bizrolecomrole where froleid = ?", params);
    }
}
