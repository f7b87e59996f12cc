// Stand-in of the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes the store
// rows that pass the filters. Like the platform's tree check, a row whose child rows (rows of the
// same entity with it as "parent") remain is not deleted: that throws, and nothing is deleted.
package kd.bos.servicehelper.operation;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        for (DynamicObject row : Host.get().store.find(entityName, filters)) {
            if (!Host.get().store.find(entityName, new QFilter("parent", "=", row.getPkValue())).isEmpty()) {
                throw new KDBizException("“" + row.getString("name") + "”存在下级，不能删除。");
            }
        }
        return Host.get().store.delete(entityName, filters);
    }
}
