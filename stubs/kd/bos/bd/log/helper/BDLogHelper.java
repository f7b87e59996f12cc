// Stand-in of the platform's kd.bos.bd.log.helper.BDLogHelper: each call saves one "perm_log" row
// of the entity store holding the call's rows, where `store perm_log` shows it.
package kd.bos.bd.log.helper;

import host.Host;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class BDLogHelper {
    public static void addBDLog(BDLogInfo info) {
        DynamicObject row = new DynamicObject("perm_log");
        row.set("type", info.getType());
        row.set("logs", info.getLogs());
        Host.get().store.save(row);
    }
}
