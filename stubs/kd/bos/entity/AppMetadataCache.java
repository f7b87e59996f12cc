// Stand-in of the platform's kd.bos.entity.AppMetadataCache: apps from t_meta_bizapp, their names
// from t_meta_bizapp_l.
package kd.bos.entity;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** Null for an unknown app. */
    public static AppInfo getAppInfo(String appId) {
        return DB.query(DBRoute.meta, "select a.fbizcloudid, l.fname from t_meta_bizapp a left join t_meta_bizapp_l l"
            + " on l.fid = a.fid and l.flocaleid = ? where a.fid = ?",
            new Object[] {RequestContext.get().getLang().name(), appId},
            rs -> rs.next() ? new AppInfo(rs.getString(1), rs.getString(2)) : null);
    }

    public static String getAppNumberById(String appId) {
        return DB.query(DBRoute.meta, "select fnumber from t_meta_bizapp where fid = ?", new Object[] {appId},
            rs -> rs.next() ? rs.getString(1) : null);
    }
}
