// Stand-in of the platform's kd.bos.orm.ORM: queries the host's entity store into a DataSet and
// turns a DataSet into plain objects.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        List<Field> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            // Every column is typed as a string in this stub, whatever its values, while the
            // platform's ORM types each column from the entity's field.
            fields.add(new Field(f.trim(), DataType.StringType));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Host.get().store.query(entityName, selectFields, filters)) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(fields.get(i).getName());
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Field[] fields = dataSet.getRowMeta().getFields();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject obj = new DynamicObject("");
            for (int i = 0; i < fields.length; i++) {
                obj.set(fields[i].getName(), row.get(i));
            }
            result.add(obj);
        }
        return result;
    }
}
