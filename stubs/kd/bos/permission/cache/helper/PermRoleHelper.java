// Stand-in of the platform's kd.bos.permission.cache.helper.PermRoleHelper: common roles are the
// "perm_role" rows of the entity store.
package kd.bos.permission.cache.helper;

import kd.bos.db.DBRoute;
import kd.bos.db.DB;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class PermRoleHelper {
    /** Per existing role id: fnumber, fname, fissystem. */
    public static Map<String, Map<String, Object>> getRoleMap(List<String> roleIds, String lang) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (String id : roleIds) {
            DynamicObject role = Host.get().store.byId("perm_role", id);
            if (role != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("fnumber", role.getString("number"));
                map.put("fname", role.getString("name"));
                map.put("fissystem", role.getBoolean("issystem"));
                result.put(id, map);
            }
        }
        return result;
    }

    /** The role's user-dimension rows, of every dimension type. */
    public static Long getCountByRoleId(String roleId) {
        return DB.query(DBRoute.base, "select count(*) from t_perm_userrole where froleid = ?",
            new Object[] {roleId}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
