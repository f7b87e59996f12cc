// Stand-in of the platform's kd.bos.permission.cache.model.PermUserRole: one t_perm_userrole row
// (a user's role on a dimension).
package kd.bos.permission.cache.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PermUserRole {
    private final Long fuserid;
    private final Long forgid;
    private final String froleid;
    private final String fdimtype;
    private final String fisincludesuborg;
    private final Date fstarttime;
    private final Date fendtime;

    public PermUserRole(Long fuserid, Long forgid, String froleid, String fdimtype, String fisincludesuborg,
        Date fstarttime, Date fendtime) {
        this.fuserid = fuserid;
        this.forgid = forgid;
        this.froleid = froleid;
        this.fdimtype = fdimtype;
        this.fisincludesuborg = fisincludesuborg;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    /** "add": the rows only in after, "del": the rows only in pre. */
    public static Map<String, Object> logCompareMutiThread(List<PermUserRole> pre, List<PermUserRole> after) {
        Map<String, Object> diff = new HashMap<>(4);
        diff.put("add", minus(after, pre));
        diff.put("del", minus(pre, after));
        return diff;
    }

    private static List<PermUserRole> minus(List<PermUserRole> a, List<PermUserRole> b) {
        List<PermUserRole> rest = a == null ? new ArrayList<>() : new ArrayList<>(a);
        if (b != null) {
            rest.removeAll(b);
        }
        return rest;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public Long getForgid() {
        return forgid;
    }

    public String getFroleid() {
        return froleid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public String getFisincludesuborg() {
        return fisincludesuborg;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PermUserRole)) {
            return false;
        }
        PermUserRole r = (PermUserRole) o;
        return Objects.equals(fuserid, r.fuserid) && Objects.equals(forgid, r.forgid)
            && Objects.equals(froleid, r.froleid) && Objects.equals(fdimtype, r.fdimtype)
            && Objects.equals(fisincludesuborg, r.fisincludesuborg) && Objects.equals(fstarttime, r.fstarttime)
            && Objects.equals(fendtime, r.fendtime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fuserid, forgid, froleid, fdimtype, fisincludesuborg);
    }
}
