// Stand-in of the platform's kd.bos.permission.cache.FieldPermissionCache: the host's services read the data
// each time and keep no such cache, so there is nothing to remove.
package kd.bos.permission.cache;

public class FieldPermissionCache {
    public static void removeAllCache() {
    }
}
