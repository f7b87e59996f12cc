// Stand-in of the platform's kd.bos.entity.AppMetadataCache: apps are the entity store's
// "bos_devportal_bizapp" rows (id, number, name, bizcloud).
package kd.bos.entity;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadataCache {
    /** Null for an unknown app. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = Host.get().store.byId("bos_devportal_bizapp", appId);
        return app == null ? null : new AppInfo(app.getString("bizcloud"), app.getString("name"));
    }

    public static String getAppNumberById(String appId) {
        DynamicObject app = Host.get().store.byId("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
