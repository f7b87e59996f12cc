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

    /** Copies of the rows that pass the filters (every field is loaded). */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Host.get().store.find(entityName, filters);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(rows.get(i));
        }
        return result;
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
        return loadSingle(pk, entityName);
    }
}
