// Stand-in of the platform's kd.bos.permission.cache.DataPermissionCache: the host's services read the data
// each time and keep no such cache, so there is nothing to remove.
package kd.bos.permission.cache;

public class DataPermissionCache {
    public static void removeAllCache() {
    }
}
