/*
 * Stands in for the host platform's transaction handle: commits, marks for rollback and ends the
 * JDBC transaction that TX started. A handle that joined an outer transaction leaves it open and
 * passes its rollback mark on to it.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    final Connection connection;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection connection, TXHandle outer) {
        this.connection = connection;
        this.outer = outer;
    }

    public void commit() {
        if (outer == null && !closed) {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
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
        TX.STACK.get().remove(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the transaction has ended; the connection is released either way
            }
        }
    }
}
