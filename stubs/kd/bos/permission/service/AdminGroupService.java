// Stand-in of the platform's kd.bos.permission.service.AdminGroupService: a super user may modify
// every common role, another administrator the roles he created ("perm_role" field creator).
package kd.bos.permission.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.cache.util.PermCommonUtil;

public class AdminGroupService {
    public static boolean canModifyRole(long userId, String roleId) {
        if (PermCommonUtil.isSuperUser(userId)) {
            return true;
        }
        DynamicObject role = Host.get().store.byId("perm_role", roleId);
        return role != null && role.getLong("creator") == userId;
    }

    public static Map<String, Boolean> canModifyRole(long userId, List<String> roleIds) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : roleIds) {
            result.put(id, canModifyRole(userId, id));
        }
        return result;
    }
}
