// Stand-in of the platform's kd.bos.db.tx.TX: a transaction on the host database's one connection.
// With one connection a "new" transaction joins the open one; the outermost handle commits or
// rolls back when it closes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return TXHandle.begin();
    }

    public static TXHandle requiresNew() {
        return TXHandle.begin();
    }
}
