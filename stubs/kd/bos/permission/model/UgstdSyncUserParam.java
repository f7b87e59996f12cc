// Stand-in of the platform's kd.bos.permission.model.UgstdSyncUserParam: which group standards to
// sync, how, and the log request.
package kd.bos.permission.model;

import java.util.Set;

import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

public class UgstdSyncUserParam {
    private final Set<Long> ugstdIds;
    private final GrpUsrFromTypeEnum fromType;
    private final PermLogReq permLogReq;

    public UgstdSyncUserParam(Set<Long> ugstdIds, GrpUsrFromTypeEnum fromType, PermLogReq permLogReq) {
        this.ugstdIds = ugstdIds;
        this.fromType = fromType;
        this.permLogReq = permLogReq;
    }

    public Set<Long> getUgstdIds() {
        return ugstdIds;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }
}
