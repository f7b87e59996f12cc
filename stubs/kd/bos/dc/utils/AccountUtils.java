// Stand-in of the platform's kd.bos.dc.utils.AccountUtils.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        return new Account();
    }
}
