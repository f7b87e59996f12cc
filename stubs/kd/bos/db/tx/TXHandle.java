// Stand-in of the platform's kd.bos.db.tx.TXHandle: the outermost handle turns off auto-commit
// and keeps a snapshot of the entity store; its close commits, or after markRollback (on any
// joined handle) rolls the database back and restores the store.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final TXHandle outer;
    private Map<String, List<DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        if (outer == null) {
            snapshot = Host.get().store.snapshot();
            try {
                Host.get().db.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (outer != null || closed) {
            return;
        }
        closed = true;
        Connection c = Host.get().db.connection();
        try {
            if (rollback) {
                c.rollback();
                Host.get().store.restore(snapshot);
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            TX.ended(this);
        }
    }
}
