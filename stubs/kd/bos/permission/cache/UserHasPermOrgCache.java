// Stand-in of the platform's kd.bos.permission.cache.UserHasPermOrgCache: the host's services read
// the data each time and keep no login-org cache, so there is nothing to clear.
package kd.bos.permission.cache;

import java.util.Set;

public class UserHasPermOrgCache {
    public static void clearUserLoginOrgs(Long userId) {
    }

    public static void clearUserLoginOrgs(Set<Long> userIds) {
    }
}
