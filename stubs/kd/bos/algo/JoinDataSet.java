// Stand-in of the platform's kd.bos.algo.JoinDataSet: an inner or left join on one key pair;
// keys match by value (numbers by their integral value).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private String leftKey;
    private String rightKey;
    private final List<int[]> columns = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    /**
     * Each call overwrites the single key pair here, so only the last on call takes effect; the
     * platform's JoinDataSet adds one more key pair for each chained on call, so that rows join on
     * all of the pairs.
     */
    public JoinDataSet on(String leftField, String rightField) {
        this.leftKey = leftField;
        this.rightKey = rightField;
        return this;
    }

    /** Each name from the left side if it has it, else from the right side. */
    public JoinDataSet select(String[] names) {
        for (String n : names) {
            int i = left.getRowMeta().getFieldIndex(n);
            columns.add(i >= 0 ? new int[] {0, i} : new int[] {1, index(right, n)});
        }
        return this;
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        for (String n : leftNames) {
            columns.add(new int[] {0, index(left, n)});
        }
        for (String n : rightNames) {
            columns.add(new int[] {1, index(right, n)});
        }
        return this;
    }

    private static int index(DataSet ds, String name) {
        int i = ds.getRowMeta().getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("join: no field " + name);
        }
        return i;
    }

    public DataSet finish() {
        Field[][] metas = {left.getRowMeta().getFields(), right.getRowMeta().getFields()};
        Field[] fields = columns.stream().map(c -> metas[c[0]][c[1]]).toArray(Field[]::new);
        List<Object[]> out = new ArrayList<>();
        int lk = index(left, leftKey);
        int rk = index(right, rightKey);
        List<Object[]> rightRows = right.rows();
        for (Object[] l : left.rows()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                if (l[lk] != null && Objects.equals(key(l[lk]), key(r[rk]))) {
                    out.add(combine(l, r));
                    matched = true;
                }
            }
            if (!matched && leftOuter) {
                out.add(combine(l, null));
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private Object[] combine(Object[] l, Object[] r) {
        Object[] v = new Object[columns.size()];
        for (int i = 0; i < v.length; i++) {
            int[] c = columns.get(i);
            v[i] = c[0] == 0 ? l[c[1]] : r == null ? null : r[c[1]];
        }
        return v;
    }

    private static Object key(Object v) {
        if (v instanceof Number) {
            return String.valueOf(((Number) v).longValue());
        }
        return v == null ? null : v.toString();
    }
}
