// Stand-in of the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads from the host's
// entity store; what it returns is a copy, stored again only by SaveServiceHelper.
package kd.bos.servicehelper;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {
    /** Null when the record is missing. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return copy(Host.get().store.byId(entityName, pk));
    }

    static DynamicObject copy(DynamicObject row) {
        if (row == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(row.getEntityName());
        copy.values().putAll(row.values());
        return copy;
    }

    /** A new, empty object of the entity; it stores whatever is set on it. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
