// Stand-in of the platform's kd.bos.permission.cache.CacheMrg: the host's permission services
// answer from the store and the database each time, so there is no cache to clear.
package kd.bos.permission.cache;

public class CacheMrg {
    public static void clearAllCache() {
    }

    public static void clearHasEnableOldAdmin() {
    }
}
