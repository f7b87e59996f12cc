// Stand-in of the platform's kd.bos.login.utils.StrategeUtils: the host keeps no login counters
// apart from the user's own errcount, so clearing the wrong-password times has nothing to clear.
package kd.bos.login.utils;

import kd.bos.dc.api.model.Account;

public class StrategeUtils {
    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
    }
}
