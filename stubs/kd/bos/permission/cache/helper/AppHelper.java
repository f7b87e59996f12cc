// Stand-in of the platform's kd.bos.permission.cache.helper.AppHelper: app names from the entity
// store's "bos_devportal_bizapp" rows.
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class AppHelper {
    public static Map<String, String> getAllAppIdNameMap() {
        Map<String, String> names = new LinkedHashMap<>();
        for (DynamicObject app : Host.get().store.rows("bos_devportal_bizapp")) {
            names.put(app.getString("id"), app.getString("name"));
        }
        return names;
    }
}
