// Stand-in for the platform (kd.bos): transactions; requiresNew() binds one connection to the thread
// until its TXHandle closes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        try {
            Connection c = DB.connect();
            c.setAutoCommit(false);
            TXHandle handle = new TXHandle(c, CURRENT.get());
            CURRENT.set(c);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The thread's open transaction, or null. */
    public static Connection current() {
        return CURRENT.get();
    }

    static void end(Connection outer) {
        if (outer == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(outer);
        }
    }
}
