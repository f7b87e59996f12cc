// Stand-in of the platform's kd.bos.entity.datamodel.TableValueSetter: entry rows to create in one
// go, as field names and rows of values in field order (a reference takes its id).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field, with its values for the first rows. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            if (i == rows.size()) {
                rows.add(new Object[0]);
            }
            Object[] row = Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = values[i];
            rows.set(i, row);
        }
    }

    public void addRow(Object... values) {
        rows.add(values.clone());
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
