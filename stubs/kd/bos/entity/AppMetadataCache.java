// Stand-in of the platform's kd.bos.entity.AppMetadataCache: app metadata from t_meta_bizapp.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** Null when there is no such app. */
    public static AppInfo getAppInfo(String appId) {
        return DB.query(DBRoute.meta, "select fbizcloudid from t_meta_bizapp where fid = ?", new Object[] {appId},
            rs -> rs.next() ? new AppInfo(rs.getString(1)) : null);
    }
}
