// Stand-in of the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads from the host's
// entity store; what it returns is a copy, stored again only by SaveServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Null when the record is missing. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return copy(Host.get().store.byId(entityName, pk));
    }

    static DynamicObject copy(DynamicObject row) {
        return row == null ? null : Store.copy(row);
    }

    /** Copies of the rows that pass the filters, in the order of the orderBy fields (ascending). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Host.get().store.find(entityName, filters)) {
            rows.add(copy(row));
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String f : orderBy.split(",")) {
                String name = f.trim();
                order = order.thenComparing(r -> (Comparable) r.get(name), Comparator.nullsLast(Comparator.naturalOrder()));
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return load(entityName, fields, filters, null);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Host.get().store.find(entityName, filters);
        return rows.isEmpty() ? null : copy(rows.get(0));
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = Host.get().store.find(entityName, filters);
        return rows.isEmpty() ? null : copy(rows.get(0));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
        return loadSingle(pk, entityName);
    }

    /** A new, empty object of the entity; it stores whatever is set on it. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** The rows that pass the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : Host.get().store.find(entityName, filters)) {
            result.put(row.getPkValue(), copy(row));
        }
        return result;
    }
}
