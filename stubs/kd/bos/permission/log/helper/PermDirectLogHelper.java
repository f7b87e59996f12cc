// Stand-in of the platform's kd.bos.permission.log.helper.PermDirectLogHelper: a user's directly
// disabled function permissions (t_perm_disfunperm) on dimensions, for the permission log.
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogDimDis;

public class PermDirectLogHelper {
    public static List<LogDimDis> getDimDisList(Long userId, Set<Long> dimIds, String dimType, String lang) {
        if (dimIds == null || dimIds.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = "select forgid, fbizappid, fentitytypeid, fpermitemid, fisincludesuborg from t_perm_disfunperm"
            + " where fuserid = ? and fdimtype = ? and forgid in ("
            + String.join(",", Collections.nCopies(dimIds.size(), "?")) + ") order by 1, 2, 3, 4";
        List<Object> params = new ArrayList<>();
        params.add(userId);
        params.add(dimType);
        params.addAll(dimIds);
        return DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            List<LogDimDis> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new LogDimDis(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
            }
            return list;
        });
    }
}
