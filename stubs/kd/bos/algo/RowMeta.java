// Stand-in of the platform's kd.bos.algo.RowMeta: the columns of a DataSet; names match without
// regard to case.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** The column's index, or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }
}
