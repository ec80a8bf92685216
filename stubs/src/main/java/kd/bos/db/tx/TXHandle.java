// Stand-in for the platform (kd.bos): an open transaction; closing commits it, or rolls it back after
// markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final Connection outer;
    private boolean rollback;

    TXHandle(Connection connection, Connection outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            TX.end(outer);
        }
    }
}
