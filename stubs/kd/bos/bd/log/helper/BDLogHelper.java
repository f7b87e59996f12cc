// Stand-in of the platform's kd.bos.bd.log.helper.BDLogHelper: each call is one "perm_log" row of
// the entity store (its type and its list of entries), where `store perm_log` shows it.
package kd.bos.bd.log.helper;

import host.Host;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class BDLogHelper {
    public static void addBDLog(BDLogInfo info) {
        DynamicObject row = new DynamicObject("perm_log");
        row.set("type", info.getType());
        row.set("entries", info.getEntries());
        Host.get().store.save(row);
    }
}
