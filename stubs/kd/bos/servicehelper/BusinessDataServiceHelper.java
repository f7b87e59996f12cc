// Stand-in of the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads from the host's
// entity store; what it returns is a copy, stored again only by SaveServiceHelper.
package kd.bos.servicehelper;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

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

    /** The first matching row, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Host.get().store.find(entityName, filters);
        return rows.isEmpty() ? null : copy(rows.get(0));
    }
}
