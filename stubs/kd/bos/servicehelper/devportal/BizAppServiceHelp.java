// Stand-in of the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp: the app of a form is
// the "bizappid" of its "bos_formmeta" store row (null when none).
package kd.bos.servicehelper.devportal;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        for (DynamicObject row : Host.get().store.find("bos_formmeta", new QFilter("number", "=", formNum))) {
            return row.getString("bizappid");
        }
        return null;
    }
}
