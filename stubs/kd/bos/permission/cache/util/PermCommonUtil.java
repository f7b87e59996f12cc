// Stand-in of the platform's kd.bos.permission.cache.util.PermCommonUtil: a super user is a user
// with a perm_admin row of type "10" in the loaded data.
package kd.bos.permission.cache.util;

import host.Host;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {
    public static boolean isSuperUser(long userId) {
        return !Host.get().store.find("perm_admin", new QFilter("user_id", "=", userId),
            new QFilter("type", "=", "10")).isEmpty();
    }
}
