// Stand-in of the platform's kd.bos.permission.log.model.LogDimDis: one function permission that
// is disabled for a user on a dimension (a t_perm_disfunperm row), as the permission log shows it.
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LogDimDis {
    private final Long dimId;
    private final String appId;
    private final String entityNumber;
    private final String permItemId;
    private final String includeSub;

    public LogDimDis(Long dimId, String appId, String entityNumber, String permItemId, String includeSub) {
        this.dimId = dimId;
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
        this.includeSub = includeSub;
    }

    /** "add": the rows only in after, "del": the rows only in pre. */
    public static Map<String, Object> logCompareMutiThread(List<LogDimDis> pre, List<LogDimDis> after) {
        Map<String, Object> diff = new HashMap<>(4);
        diff.put("add", minus(after, pre));
        diff.put("del", minus(pre, after));
        return diff;
    }

    private static List<LogDimDis> minus(List<LogDimDis> a, List<LogDimDis> b) {
        List<LogDimDis> rest = a == null ? new ArrayList<>() : new ArrayList<>(a);
        if (b != null) {
            rest.removeAll(b);
        }
        return rest;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LogDimDis)) {
            return false;
        }
        LogDimDis d = (LogDimDis) o;
        return Objects.equals(dimId, d.dimId) && Objects.equals(appId, d.appId)
            && Objects.equals(entityNumber, d.entityNumber) && Objects.equals(permItemId, d.permItemId)
            && Objects.equals(includeSub, d.includeSub);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimId, appId, entityNumber, permItemId, includeSub);
    }
}
