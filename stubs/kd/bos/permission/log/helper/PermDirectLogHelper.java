// Stand-in of the platform's kd.bos.permission.log.helper.PermDirectLogHelper: the image of a
// user's direct permissions is the JSON list of his t_perm_userpermdetail rows.
package kd.bos.permission.log.helper;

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
}
