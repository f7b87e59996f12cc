// Stand-in of the platform's kd.bos.permission.log.helper.PermDirectLogHelper: the image of a
// user's direct permissions is the JSON list of his t_perm_userpermdetail rows.
package kd.bos.permission.log.helper;

import kd.bos.permission.log.model.LogDimDis;
import java.util.Set;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermDirectLogHelper {
    public static String clearPermSaveImage(Long userId, String lang, boolean after) {
        List<String> rows = DB.query(DBRoute.permission,
            "select fbizappid, fentitytypeid, fpermitemid from t_perm_userpermdetail where fuserid = ?",
            new Object[] {userId}, rs -> {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3));
                }
                return list;
            });
        return JSON.toJSONString(rows);
    }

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
