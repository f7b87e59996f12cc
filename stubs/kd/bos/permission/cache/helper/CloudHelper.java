// Stand-in of the platform's kd.bos.permission.cache.helper.CloudHelper: cloud names in the
// current language from t_meta_bizcloud_l.
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CloudHelper {
    public static Map<String, String> getAllCloudIdNameMap() {
        return DB.query(DBRoute.meta, "select fid, fname from t_meta_bizcloud_l where flocaleid = ?",
            new Object[] {RequestContext.get().getLang().name()}, rs -> {
                Map<String, String> names = new LinkedHashMap<>();
                while (rs.next()) {
                    names.put(rs.getString(1), rs.getString(2));
                }
                return names;
            });
    }
}
