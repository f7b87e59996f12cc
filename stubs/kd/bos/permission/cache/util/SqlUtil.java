// Stand-in of the platform's kd.bos.permission.cache.util.SqlUtil: a batch insert on the host
// database (in the thread's transaction, if one is open); a Boolean is stored as '1'/'0'.
package kd.bos.permission.cache.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import host.Host;
import kd.bos.db.DBRoute;

public class SqlUtil {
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
