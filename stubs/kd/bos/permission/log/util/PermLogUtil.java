// Stand-in of the platform's kd.bos.permission.log.util.PermLogUtil.
package kd.bos.permission.log.util;

import host.Host;

public class PermLogUtil {
    /** A new permission-log number. */
    public static String getPermLogFnumber() {
        return "PL" + Host.get().store.newId();
    }
}
