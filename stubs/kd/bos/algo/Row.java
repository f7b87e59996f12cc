// Stand-in of the platform's kd.bos.algo.Row: one row of a DataSet.
package kd.bos.algo;

public class Row {
    private final Object[] values;

    Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
