// Stand-in of the platform's kd.bos.dc.api.model.Account: a data-center account (opaque here).
package kd.bos.dc.api.model;

public class Account {
}
