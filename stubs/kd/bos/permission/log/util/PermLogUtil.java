// Stand-in of the platform's kd.bos.permission.log.util.PermLogUtil: a new number per log entry.
package kd.bos.permission.log.util;

import host.Host;

public class PermLogUtil {
    public static String getPermLogFnumber() {
        return "PL" + Host.get().store.newId();
    }
}
