// Stand-in of the platform's kd.bos.permission.cache.UserAppCache: the apps cached per user are
// "perm_userappcache" rows of the entity store (id = the user id).
package kd.bos.permission.cache;

import host.Host;
import kd.bos.orm.query.QFilter;

public class UserAppCache {
    public static void removeCache(Long userId) {
        Host.get().store.delete("perm_userappcache", new QFilter("id", "=", userId));
    }
}
