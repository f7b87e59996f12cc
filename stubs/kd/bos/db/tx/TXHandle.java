// Stand-in of the platform's kd.bos.db.tx.TXHandle: one level of a transaction on the host
// database; any level may mark the whole transaction for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import host.Host;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;
    private boolean closed;

    static synchronized TXHandle begin() {
        if (depth++ == 0) {
            rollback = false;
            try {
                Host.get().db.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new TXHandle();
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollback = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (closed) {
                return;
            }
            closed = true;
            if (--depth == 0) {
                Connection c = Host.get().db.connection();
                try {
                    if (rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                    c.setAutoCommit(true);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
