// Stand-in of the platform's kd.bos.bd.log.helper.BDLogHelper: keeps each call as one "perm_log"
// row of the entity store (its type and the list of log maps).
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
