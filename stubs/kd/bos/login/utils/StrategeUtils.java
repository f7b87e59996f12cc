// Stand-in of the platform's kd.bos.login.utils.StrategeUtils: the login service counts wrong
// passwords in the user's errcount, which clearing sets back to 0.
package kd.bos.login.utils;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;

public class StrategeUtils {
    public static void clearPasswordWrongTimes(Account account, String userId, String clientType) {
        DynamicObject user = Host.get().store.byId("bos_user", userId);
        if (user != null) {
            user.set("errcount", 0L);
        }
    }
}
