// Stand-in of the platform's kd.bos.permission.model.perm.req.UserGroupAssignUserReq: group id to
// the users to add to it or take out of it.
package kd.bos.permission.model.perm.req;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

public class UserGroupAssignUserReq {
    private final Map<Long, Set<Long>> groupUsers;
    private final AssignModEnum assignMode;
    private final GrpUsrFromTypeEnum fromType;

    public UserGroupAssignUserReq(Map<Long, Set<Long>> groupUsers, AssignModEnum assignMode,
        GrpUsrFromTypeEnum fromType, String reason) {
        this.groupUsers = groupUsers;
        this.assignMode = assignMode;
        this.fromType = fromType;
    }

    public Map<Long, Set<Long>> getGroupUsers() {
        return groupUsers;
    }

    public AssignModEnum getAssignMode() {
        return assignMode;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }
}
