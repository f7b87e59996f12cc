// Stand-in of the platform's kd.bos.permission.cache.util.SqlUtil.
package kd.bos.permission.cache.util;

import kd.bos.db.DBRoute;
import host.Host;
import java.util.List;
import java.sql.SQLException;
import java.sql.PreparedStatement;

public class SqlUtil {
    /** False for a text holding % or ' or made only of _. */
    public static boolean checkSearchText(String text) {
        return !text.contains("%") && !text.contains("'") && (text.isEmpty() || !text.matches("_+"));
    }

    public static void syncInsert(List<Object[]> paramList, String sql, Object dbParams, DBRoute route, boolean batch) {
        try (PreparedStatement ps = Host.get().db.connection().prepareStatement(sql)) {
            for (Object[] params : paramList) {
                for (int i = 0; i < params.length; i++) {
                    Object v = params[i];
                    ps.setObject(i + 1, v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
