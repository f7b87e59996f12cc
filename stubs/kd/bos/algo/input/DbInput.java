// Stand-in of the platform's kd.bos.algo.input.DbInput: an SQL query on a route, read with the
// given columns (by position).
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbInput implements Input {
    private final String name;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String name, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.name = name;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        return DB.queryDataSet(name, new DBRoute(routeKey), sql, params).withMeta(rowMeta);
    }
}
