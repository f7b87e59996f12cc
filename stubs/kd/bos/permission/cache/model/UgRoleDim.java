// Stand-in of the platform's kd.bos.permission.cache.model.UgRoleDim: one t_perm_usrgrprole row (a
// user group's role on a dimension).
package kd.bos.permission.cache.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UgRoleDim {
    private final Long usrGrpId;
    private final String roleId;
    private final Long dimId;
    private final String dimType;
    private final String includeSub;

    public UgRoleDim(Long usrGrpId, String roleId, Long dimId, String dimType, String includeSub) {
        this.usrGrpId = usrGrpId;
        this.roleId = roleId;
        this.dimId = dimId;
        this.dimType = dimType;
        this.includeSub = includeSub;
    }

    /** "add": the rows only in after, "del": the rows only in pre. */
    public static Map<String, Object> logCompareMutiThread(List<UgRoleDim> pre, List<UgRoleDim> after) {
        Map<String, Object> diff = new HashMap<>(4);
        diff.put("add", minus(after, pre));
        diff.put("del", minus(pre, after));
        return diff;
    }

    private static List<UgRoleDim> minus(List<UgRoleDim> a, List<UgRoleDim> b) {
        List<UgRoleDim> rest = a == null ? new ArrayList<>() : new ArrayList<>(a);
        if (b != null) {
            rest.removeAll(b);
        }
        return rest;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UgRoleDim)) {
            return false;
        }
        UgRoleDim r = (UgRoleDim) o;
        return Objects.equals(usrGrpId, r.usrGrpId) && Objects.equals(roleId, r.roleId)
            && Objects.equals(dimId, r.dimId) && Objects.equals(dimType, r.dimType)
            && Objects.equals(includeSub, r.includeSub);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId, roleId, dimId, dimType, includeSub);
    }
}
