// Stand-in of the platform's kd.bos.entity.AppMetadataCache: an app is its "bos_devportal_bizapp"
// store row (its cloud is the reference "bizcloud"); null when there is none.
package kd.bos.entity;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = appId == null ? null : Host.get().store.byId("bos_devportal_bizapp", appId);
        return app == null ? null : new AppInfo(app.getString("bizcloud"));
    }
}
