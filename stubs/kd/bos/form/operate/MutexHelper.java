// Stand-in of the platform's kd.bos.form.operate.MutexHelper: data locks kept as "bos_datamutex"
// rows of the entity store (entity, object id, operation, holder). A lock held by another user is
// refused with a message; the holder gets it again.
package kd.bos.form.operate;

import java.util.List;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MutexHelper {
    public static boolean require(String entityKey, Object objId, String operationKey, StringBuilder errInfo) {
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> held = Host.get().store.find("bos_datamutex", new QFilter("entity", "=", entityKey),
            new QFilter("objid", "=", String.valueOf(objId)), new QFilter("opkey", "=", operationKey));
        if (held.isEmpty()) {
            DynamicObject lock = new DynamicObject("bos_datamutex");
            lock.set("entity", entityKey);
            lock.set("objid", String.valueOf(objId));
            lock.set("opkey", operationKey);
            lock.set("userid", userId);
            Host.get().store.save(lock);
            return true;
        }
        long holder = held.get(0).getLong("userid");
        if (holder == userId) {
            return true;
        }
        DynamicObject user = Host.get().store.byId("bos_user", holder);
        errInfo.append("数据正被用户“").append(user == null ? String.valueOf(holder) : user.getString("name"))
            .append("”锁定（").append(operationKey).append("），请稍后再试。");
        return false;
    }
}
