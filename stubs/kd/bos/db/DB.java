// Stand-in of the platform's kd.bos.db.DB: runs the SQL on the host's H2 database, over its one
// connection.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DB {
    /**
     * The route argument is not used: every query and statement here runs on the host's one
     * connection, while the platform picks the database by the route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection c = Host.get().db.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Connection c = Host.get().db.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws java.sql.SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The query's rows as a DataSet; columns by their labels, in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The algoKey argument is not used, and only integer SQL types become LongType columns;
        // every other column, decimals and dates included, is read as text, whereas the platform's
        // DataSet keeps decimal and date columns typed.
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                int type = md.getColumnType(i + 1);
                boolean integral = type == Types.BIGINT || type == Types.INTEGER || type == Types.SMALLINT;
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), integral ? DataType.LongType : DataType.StringType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v == null ? null : fields[i].getDataType() == DataType.LongType ? (Object) ((Number) v).longValue() : v.toString();
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    /** New ids for a table's rows, unique in the run. */
    public static String[] genStringIds(String table, int count) {
        // The table name is ignored here; every id comes from the entity store's counter.
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(Host.get().store.newId());
        }
        return ids;
    }

    public static long genLongId(String tableName) {
        return Host.get().store.newId();
    }
}
