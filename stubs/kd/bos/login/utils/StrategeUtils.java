// Stand-in of the platform's kd.bos.login.utils.StrategeUtils: the host's login keeps no count of
// wrong passwords apart from the user's errcount, which the caller resets itself.
package kd.bos.login.utils;

import kd.bos.dc.api.model.Account;

public class StrategeUtils {
    public static void clearPasswordWrongTimes(Account account, String userId, String clientType) {
    }
}
