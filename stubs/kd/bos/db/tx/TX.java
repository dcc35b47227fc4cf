/*
 * Stands in for the host platform's transaction manager: a per-thread stack of JDBC transactions
 * on the H2 database of -Ddb.url, whose top one DB uses while it is open.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {

    static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Starts a transaction on a new connection. */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DriverManager.getConnection(System.getProperty("db.url"));
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, null);
            STACK.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Joins the current transaction of this thread, or starts one when there is none. */
    public static TXHandle required(String name) {
        TXHandle current = STACK.get().peek();
        return current == null ? requiresNew() : new TXHandle(current.connection, current);
    }

    /** The connection of the current transaction of this thread, null outside one (used by DB). */
    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.connection;
    }
}
