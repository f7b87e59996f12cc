// Stand-in of the platform's kd.bos.permission.cache.helper.OrgHelper: org names from the store's
// bos_org rows.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgHelper {
    public static Map<String, String> getAllOrgNameMap() {
        Map<String, String> names = new HashMap<>();
        for (DynamicObject org : Host.get().store.rows("bos_org")) {
            names.put(String.valueOf(org.getPkValue()), org.getString("name"));
        }
        return names;
    }
}
