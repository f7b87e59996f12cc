// Stand-in of the platform's kd.bos.db.tx.TX: a transaction on the host database for the calling
// thread; a nested required() joins the open one.
package kd.bos.db.tx;

import java.sql.SQLException;

import host.Host;

public class TX {
    public static TXHandle required() {
        try {
            return new TXHandle(Host.get().db.beginTx());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
