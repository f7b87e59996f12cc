// Stand-in of the platform's kd.bos.permission.cache.AdminUserCache: administrators are the
// perm_admin store rows (user_id, type = admin level, admintype = id of the user's admin type).
package kd.bos.permission.cache;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;

public class AdminUserCache {
    /** The admin type of the user's perm_admin row, or null for a user who is no administrator. */
    public static AdminType getAdminType(String userId) {
        List<DynamicObject> rows = Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId));
        if (rows.isEmpty()) {
            return null;
        }
        String typeId = rows.get(0).getString("admintype");
        for (AdminType t : AdminType.values()) {
            if (t.toString().equals(typeId)) {
                return t;
            }
        }
        return null;
    }

    public static boolean isAdminUser(String userId, String type) {
        return !Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId),
            new QFilter("type", "=", type)).isEmpty();
    }
}
