// Stand-in of the platform's kd.bos.permission.cache.CacheMrg: the shared permission cache, in
// memory: cache type -> (key -> value).
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheMrg {
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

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

    /** A copy of the type's entries (empty when there are none). */
    public static Map<String, String> getCache(String type) {
        Map<String, String> entries = CACHE.get(type);
        return entries == null ? new HashMap<>() : new HashMap<>(entries);
    }

    public static void putCache(String type, Map<String, String> entries) {
        CACHE.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).putAll(entries);
    }

    public static void clearCache(String type) {
        CACHE.remove(type);
    }

    public static void clearCache(String type, String key) {
        Map<String, String> entries = CACHE.get(type);
        if (entries != null) {
            entries.remove(key);
        }
    }

    public static void clearAllCache() {
        CACHE.clear();
    }

    /** The host keeps no "old administrator enabled" flag, so there is nothing to clear. */
    public static void clearHasEnableOldAdmin() {
    }
}
