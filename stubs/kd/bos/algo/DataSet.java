// Stand-in of the platform's kd.bos.algo.DataSet: materialized, immutable rows with a RowMeta.
// Every transform returns a new DataSet, so re-use, copy and close are harmless; hasNext() does not
// consume. filter and addField expressions are evaluated by the host's H2 database.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import host.Host;

public class DataSet implements AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> rows() {
        return rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    /** The same rows read with other column names and types (by position). */
    public DataSet withMeta(RowMeta other) {
        Field[] fields = other.getFields();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < fields.length && i < r.length; i++) {
                v[i] = fields[i].getDataType().convert(r[i]);
            }
            out.add(v);
        }
        return new DataSet(other, out);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    /** Union all, by position. */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            out.addAll(o.rows);
        }
        return new DataSet(meta, out);
    }

    public DataSet removeFields(String... names) {
        List<Integer> keep = new ArrayList<>();
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            int index = i;
            if (Arrays.stream(names).noneMatch(n -> fields[index].getName().equalsIgnoreCase(n))) {
                keep.add(i);
            }
        }
        return pick(keep);
    }

    DataSet pick(List<Integer> columns) {
        Field[] fields = meta.getFields();
        Field[] kept = columns.stream().map(i -> fields[i]).toArray(Field[]::new);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            out.add(columns.stream().map(i -> r[i]).toArray());
        }
        return new DataSet(new RowMeta(kept), out);
    }

    /** Each element is "name [asc|desc]", or several of them separated by commas. */
    public DataSet orderBy(String[] orders) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String order : orders) {
            for (String part : order.split(",")) {
                String[] w = part.trim().split("\\s+");
                int i = meta.getFieldIndex(w[0]);
                if (i < 0) {
                    throw new IllegalArgumentException("orderBy: no field " + w[0]);
                }
                Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) r[i],
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                cmp = cmp.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c);
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    /** Rows for which the SQL condition over the columns holds. */
    public DataSet filter(String expr) {
        List<Object[]> out = new ArrayList<>();
        for (Object index : evaluate("\"__I\"", expr)) {
            out.add(rows.get(((Number) index).intValue()));
        }
        return new DataSet(meta, out);
    }

    /** A new column holding the SQL expression's value in each row. */
    public DataSet addField(String expr, String alias) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + 1);
        // The added column is always typed as text here, whatever the SQL expression yields, and
        // each value is converted to a string; the platform's DataSet gives the new column the
        // type of the expression's result.
        fields[fields.length - 1] = new Field(alias, DataType.StringType);
        List<Object> values = evaluate(expr, "1=1");
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object[] r = Arrays.copyOf(rows.get(i), fields.length);
            r[fields.length - 1] = DataType.StringType.convert(values.get(i));
            out.add(r);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** select EXPR from (the rows as a VALUES table) where CONDITION, in row order. */
    private List<Object> evaluate(String expr, String condition) {
        List<Object> result = new ArrayList<>();
        if (rows.isEmpty()) {
            return result;
        }
        Field[] fields = meta.getFields();
        StringJoiner names = new StringJoiner(", ", "(\"__I\", ", ")");
        StringJoiner cells = new StringJoiner(", ", "(cast(? as int), ", ")");
        for (Field f : fields) {
            names.add('"' + f.getName().toUpperCase() + '"');
            cells.add("cast(? as " + f.getDataType().sqlType() + ")");
        }
        StringJoiner values = new StringJoiner(", ");
        rows.forEach(r -> values.add(cells.toString()));
        String sql = "select " + expr + " from (values " + values + ") as t" + names + " where " + condition
            + " order by \"__I\"";
        Connection c = Host.get().db.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            int p = 1;
            for (int i = 0; i < rows.size(); i++) {
                ps.setObject(p++, i);
                for (Object v : rows.get(i)) {
                    ps.setObject(p++, v);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return result;
    }
}
