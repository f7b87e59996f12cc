// Stand-in of the platform's kd.bos.permission.cache.helper.FormHelper: entity names by entity
// number from t_meta_mainentityinfo_l.
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormHelper {
    public static Map<String, String> getAllEntityNameMap(String lang) {
        return DB.query(DBRoute.meta, "select fid, fname from t_meta_mainentityinfo_l where flocaleid = ?",
            new Object[] {lang}, rs -> {
                Map<String, String> names = new LinkedHashMap<>();
                while (rs.next()) {
                    names.put(rs.getString(1), rs.getString(2));
                }
                return names;
            });
    }
}
