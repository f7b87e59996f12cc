// Stand-in of the platform's kd.bos.permission.cache.CacheMrg: the host's services read the entity
// store and the database directly and keep no caches, so there is nothing to clear.
package kd.bos.permission.cache;

public class CacheMrg {
    public static void clearDataEntityCache(String entityName) {
    }

    public static void clearAllCache() {
    }

    public static void clearHasEnableOldAdmin() {
    }
}
