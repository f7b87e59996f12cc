// Stand-in of the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: the org management mode
// is the system parameter "orgmanagemode" (first "perm_param" row; absent = 0).
package kd.bos.servicehelper.org;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    public static int getOrgmanageMode() {
        List<DynamicObject> rows = Host.get().store.rows("perm_param");
        return rows.isEmpty() ? 0 : rows.get(0).getInt("orgmanagemode");
    }
}
