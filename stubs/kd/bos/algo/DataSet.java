// Stand-in of the platform's kd.bos.algo.DataSet: materialized rows with a RowMeta, read once
// from the first to the last.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public void close() {
    }
}
