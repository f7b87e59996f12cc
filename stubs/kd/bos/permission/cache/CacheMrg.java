// Stand-in of the platform's kd.bos.permission.cache.CacheMrg: each cache type is a "perm_cache" row
// of the entity store (id = the type, its other fields the cached key/value pairs).
package kd.bos.permission.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.HashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CacheMrg {
    private static final String CACHES = "perm_cache";

    /** The cached pairs of a type; empty when there are none. */
    public static Map<String, String> getCache(String type) {
        Map<String, String> map = new HashMap<>();
        DynamicObject row = Host.get().store.byId(CACHES, type);
        if (row != null) {
            row.values().forEach((k, v) -> {
                if (!"id".equals(k)) {
                    map.put(k, String.valueOf(v));
                }
            });
        }
        return map;
    }

    public static void putCache(String type, Map<String, String> values) {
        DynamicObject row = new DynamicObject(CACHES);
        row.set("id", type);
        values.forEach(row::set);
        Host.get().store.save(row);
    }

    public static void clearCache(String type) {
        Host.get().store.delete(CACHES, new QFilter("id", "=", type));
    }

    public static String getHasPermDimObjs() {
        return "hasPermDimObjs";
    }

    public static String getType4DataPermObj() {
        return "type4DataPermObj";
    }

    public static String getType4DataPerm() {
        return "type4DataPerm";
    }

    public static String getType4DataRule() {
        return "type4DataRule";
    }

    public static String getType4DataRuleObj() {
        return "type4DataRuleObj";
    }

    public static String getType4CustomDataRule() {
        return "type4CustomDataRule";
    }

    /** Clears every cache type. */
    public static void clearAllCache() {
        Host.get().store.rows(CACHES).clear();
    }

    public static void clearHasEnableOldAdmin() {
        clearCache("hasEnableOldAdmin");
    }

    public static String getType4UserDirectFunPermService() {
        return "userDirectFunPermService";
    }

    public static String getType4CommRoleFunPermService() {
        return "commRoleFunPermService";
    }

    public static String getType4UserHasPermItems() {
        return "userHasPermItems";
    }

    public static String getType4UserDirectDisFunPerm() {
        return "userDirectDisFunPerm";
    }

    public static String getType4UserRoleDim() {
        return "userRoleDim";
    }

    public static void clearCache(String type, String key) {
        DynamicObject row = Host.get().store.byId(CACHES, type);
        if (row != null) {
            row.values().remove(key);
        }
    }

    public static void clearDataEntityCache(String entityName) {
    }
}
