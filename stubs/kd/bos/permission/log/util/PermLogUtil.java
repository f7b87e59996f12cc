// Stand-in of the platform's kd.bos.permission.log.util.PermLogUtil: log numbers from the store's
// id sequence.
package kd.bos.permission.log.util;

import host.Host;

public class PermLogUtil {
    public static String getPermLogFnumber() {
        return "PL" + Host.get().store.newId();
    }
}
