// Stand-in of the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: the app of a form,
// from t_meta_mainentityinfo (fid = the form number).
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {
    /** Null when the form has no app. */
    public static String getAppIdByFormNum(String formNum) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_mainentityinfo where fid = ?",
            new Object[] {formNum}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
