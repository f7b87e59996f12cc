// Stand-in of the platform's kd.bos.dc.api.model.Account: the data-center account.
package kd.bos.dc.api.model;

public class Account {
}
