// Stand-in of the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: a form's app from the
// form design (t_meta_formdesign) and its app binding (t_meta_bizunitrelform).
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {
    /** Null when the form is bound to no app. */
    public static String getAppIdByFormNum(String formNum) {
        return DB.query(DBRoute.meta, "select r.fbizappid from t_meta_formdesign f inner join t_meta_bizunitrelform r"
            + " on r.fformid = f.fid where f.fnumber = ?", new Object[] {formNum}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
