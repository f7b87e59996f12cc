// Stand-in of the platform's kd.bos.servicehelper.QueryServiceHelper: queries the host's entity
// store.
package kd.bos.servicehelper;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return new DynamicObjectCollection(entityName, Host.get().store.query(entityName, fields, filters));
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Host.get().store.query(entityName, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
