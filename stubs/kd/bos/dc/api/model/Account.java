// Stand-in of the platform's kd.bos.dc.api.model.Account: a data-center account, by its id.
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
