// Stand-in of the platform's kd.bos.permission.api.UserScopeResult: the users an administrator
// manages.
package kd.bos.permission.api;

import java.util.List;

public class UserScopeResult {
    private final boolean allUser;
    private final List<Long> userIDs;

    public UserScopeResult(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs;
    }

    public boolean isAllUser() {
        return allUser;
    }

    public List<Long> getUserIDs() {
        return userIDs;
    }
}
