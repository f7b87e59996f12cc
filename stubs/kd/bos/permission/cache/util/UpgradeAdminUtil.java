// Stand-in of the platform's kd.bos.permission.cache.util.UpgradeAdminUtil: the host holds no
// administrator data of the old mode, so the upgrade has nothing to move.
package kd.bos.permission.cache.util;

public class UpgradeAdminUtil {
    public static void upgrade(int from, StringBuilder message, int to) {
    }
}
