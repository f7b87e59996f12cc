// Stand-in of the platform's kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return values[i];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
