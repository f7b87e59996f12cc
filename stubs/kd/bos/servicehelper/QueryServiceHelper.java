// Stand-in of the platform's kd.bos.servicehelper.QueryServiceHelper: queries the host's entity
// store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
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

    /** The query's rows as a DataSet, columns named by the fields' aliases. */
    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        // The orderBy argument is ignored in this stub, so rows come back in store order, unlike
        // the platform, which sorts the DataSet by it.
        List<DynamicObject> rows = Host.get().store.query(entityName, fields, filters);
        List<Field> columns = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            String name = (parts.length > 1 ? parts[1] : parts[0]).trim();
            Object first = rows.stream().map(r -> r.get(name)).filter(v -> v != null).findFirst().orElse(null);
            columns.add(new Field(name, first instanceof Long ? DataType.LongType : DataType.StringType));
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(columns.stream().map(c -> row.get(c.getName())).toArray());
        }
        RowMeta meta = new RowMeta(columns.toArray(new Field[0]));
        return new DataSet(meta, values).withMeta(meta);
    }
}
