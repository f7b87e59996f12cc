// Stand-in of the platform's kd.bos.permission.cache.SuperUserCache: a super user has a perm_admin
// row of type "10" (see PermCommonUtil.isSuperUser).
package kd.bos.permission.cache;

import kd.bos.permission.cache.util.PermCommonUtil;

public class SuperUserCache {
    public static boolean isSuperUser(long userId) {
        return PermCommonUtil.isSuperUser(userId);
    }
}
