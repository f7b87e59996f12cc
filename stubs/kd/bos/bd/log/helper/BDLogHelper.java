// Stand-in of the platform's kd.bos.bd.log.helper.BDLogHelper: each call keeps one "perm_log" row
// in the entity store (type, and the list of log maps), where `store perm_log` shows it.
package kd.bos.bd.log.helper;

import java.util.ArrayList;

import host.Host;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class BDLogHelper {
    public static void addBDLog(BDLogInfo info) {
        DynamicObject row = new DynamicObject("perm_log");
        row.set("type", info.getType());
        row.set("logs", new ArrayList<>(info.getLogs()));
        Host.get().store.save(row);
    }
}
