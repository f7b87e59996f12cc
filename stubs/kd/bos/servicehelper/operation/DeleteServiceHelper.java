// Stand-in of the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes from the
// host's entity store.
package kd.bos.servicehelper.operation;

import host.Host;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Host.get().store.delete(entityName, filters);
    }
}
