// Stand-in of the platform's kd.bos.db.tx.TX: a transaction over the host database and the entity
// store; a required() inside another joins it.
package kd.bos.db.tx;

public class TX {
    private static volatile TXHandle current;

    public static synchronized TXHandle required() {
        if (current == null) {
            current = new TXHandle(null);
            return current;
        }
        return new TXHandle(current);
    }

    static synchronized void ended(TXHandle outer) {
        if (current == outer) {
            current = null;
        }
    }

    /** The host has one database connection, so a new transaction joins an open one. */
    public static TXHandle requiresNew() {
        return required();
    }
}
