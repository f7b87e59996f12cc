// Stand-in of the platform's kd.bos.permission.cache.helper.PermBusiRoleHelper: business roles are
// the "perm_busirole" rows of the entity store.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class PermBusiRoleHelper {
    /** Per existing role id: fnumber, fname. */
    public static Map<Long, Map<String, Object>> getRoleMap(List<Long> roleIds, String lang) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long id : roleIds) {
            DynamicObject role = Host.get().store.byId("perm_busirole", id);
            if (role != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("fnumber", role.getString("number"));
                map.put("fname", role.getString("name"));
                result.put(id, map);
            }
        }
        return result;
    }
}
