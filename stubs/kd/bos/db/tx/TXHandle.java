// Stand-in of the platform's kd.bos.db.tx.TXHandle: closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import java.sql.SQLException;

import host.Host;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private boolean rollback;

    TXHandle(boolean owner) {
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (owner) {
            try {
                Host.get().db.endTx(!rollback);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
