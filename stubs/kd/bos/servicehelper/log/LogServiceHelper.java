// Stand-in of the platform's kd.bos.servicehelper.log.LogServiceHelper: keeps each operation-log
// entry in the entity store as a "bos_applog" row, where `store bos_applog` shows it.
package kd.bos.servicehelper.log;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject row = new DynamicObject("bos_applog");
        row.set("userid", info.getUserID());
        row.set("bizappid", info.getBizAppID());
        row.set("bizobjid", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        Host.get().store.save(row);
    }
}
