// Stand-in of the platform's kd.bos.permission.cache.helper.DrHelper: data rules are the entity
// store's "perm_datarule" rows (name, entity = the entity number).
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class DrHelper {
    /** The rules found, by id, with "fname" and "fentitynum". */
    public static Map<Long, Map<String, Object>> getDataRuleMap(List<Long> ids) {
        Map<Long, Map<String, Object>> rules = new LinkedHashMap<>();
        for (Long id : ids) {
            DynamicObject rule = Host.get().store.byId("perm_datarule", id);
            if (rule != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("fname", rule.getString("name"));
                map.put("fentitynum", rule.getString("entity"));
                rules.put(id, map);
            }
        }
        return rules;
    }
}
