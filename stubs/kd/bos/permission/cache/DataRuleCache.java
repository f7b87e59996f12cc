// Stand-in of the platform's kd.bos.permission.cache.DataRuleCache: the cached data rules are the
// entity store's "perm_datarulecache" rows (a data file may load some).
package kd.bos.permission.cache;

import host.Host;

public class DataRuleCache {
    public static void removeAllCache() {
        Host.get().store.rows("perm_datarulecache").clear();
    }
}
