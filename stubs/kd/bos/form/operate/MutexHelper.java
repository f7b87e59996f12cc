// Stand-in of the platform's kd.bos.form.operate.MutexHelper: data locks are "bos_datamutex" rows of
// the entity store {entity, objid, opkey, user_id}. A lock on the same data and operation held by
// another user refuses the request; the holder may ask again.
package kd.bos.form.operate;

import java.util.List;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;

public class MutexHelper {
    private static final String LOCKS = "bos_datamutex";

    public static boolean require(String entityKey, Object objId, String opKey, boolean strict, StringBuilder errInfo) {
        return require(entityKey, objId, opKey, errInfo);
    }

    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errInfo) {
        return require(info.getEntityKey(), info.getDataObjId(), info.getOperationKey(), errInfo);
    }

    public static boolean require(String entityKey, Object objId, String opKey, StringBuilder errInfo) {
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject lock : locks(entityKey, String.valueOf(objId), opKey)) {
            if (lock.getLong("user_id") != userId) {
                DynamicObject holder = Host.get().store.byId("bos_user", lock.getLong("user_id"));
                errInfo.append("数据（").append(objId).append("）正被用户“")
                    .append(holder == null ? String.valueOf(lock.getLong("user_id")) : holder.getString("name"))
                    .append("”锁定（").append(opKey).append("），请稍后再试。");
                return false;
            }
            return true;
        }
        DynamicObject lock = new DynamicObject(LOCKS);
        lock.set("entity", entityKey);
        lock.set("objid", String.valueOf(objId));
        lock.set("opkey", opKey);
        lock.set("user_id", userId);
        Host.get().store.save(lock);
        return true;
    }

    /** Releases the current user's lock. */
    public static void release(String entityKey, String opKey, String objId) {
        Host.get().store.delete(LOCKS, new QFilter("entity", "=", entityKey), new QFilter("objid", "=", objId),
            new QFilter("opkey", "=", opKey), new QFilter("user_id", "=", RequestContext.get().getCurrUserId()));
    }

    private static List<DynamicObject> locks(String entityKey, String objId, String opKey) {
        return Host.get().store.find(LOCKS, new QFilter("entity", "=", entityKey), new QFilter("objid", "=", objId),
            new QFilter("opkey", "=", opKey));
    }
}
