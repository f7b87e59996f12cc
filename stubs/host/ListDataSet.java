// Host: the data sets behind kd.bos.algo.DataSet: rows held in memory, field names matched
// without regard to case (H2 gives unquoted aliases in upper case).
package host;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {
    private final String[] fields;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /** Reads every row of a query result. */
    public static ListDataSet of(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        String[] fields = new String[n];
        for (int i = 0; i < n; i++) {
            fields[i] = rs.getMetaData().getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new ListDataSet(fields, rows);
    }

    int index(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(fields));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        Object[] row = rows.get(cursor++);
        return field -> {
            Object v = row[index(field)];
            return v == null ? null : String.valueOf(v);
        };
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, (ListDataSet) other);
    }

    @Override
    public DataSet orderBy(String[] by) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : by) {
            int i = index(f);
            order = order.thenComparing(r -> r[i] == null ? "" : String.valueOf(r[i]));
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new ListDataSet(fields, sorted);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private static final class Join implements JoinDataSet {
        private final ListDataSet left;
        private final ListDataSet right;
        private String leftKey;
        private String rightKey;
        private String[] leftFields;
        private String[] rightFields;

        Join(ListDataSet left, ListDataSet right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            leftKey = leftField;
            rightKey = rightField;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            String[] names = new String[leftFields.length + rightFields.length];
            System.arraycopy(leftFields, 0, names, 0, leftFields.length);
            System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
            int lk = left.index(leftKey);
            int rk = right.index(rightKey);
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows) {
                for (Object[] r : right.rows) {
                    if (l[lk] != null && Objects.equals(String.valueOf(l[lk]), String.valueOf(r[rk]))) {
                        Object[] row = new Object[names.length];
                        for (int i = 0; i < leftFields.length; i++) {
                            row[i] = l[left.index(leftFields[i])];
                        }
                        for (int i = 0; i < rightFields.length; i++) {
                            row[leftFields.length + i] = r[right.index(rightFields[i])];
                        }
                        out.add(row);
                    }
                }
            }
            return new ListDataSet(names, out);
        }
    }
}
