// Stand-in of the platform's kd.bos.servicehelper.runmode.RunModeServiceHelper: the deployment mode
// is the system parameter "galaxymode" (first "perm_param" row; absent = false).
package kd.bos.servicehelper.runmode;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class RunModeServiceHelper {
    public static boolean isGalaxyMode() {
        List<DynamicObject> rows = Host.get().store.rows("perm_param");
        return !rows.isEmpty() && rows.get(0).getBoolean("galaxymode");
    }
}
