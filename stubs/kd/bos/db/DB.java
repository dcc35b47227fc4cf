/*
 * Stands in for the host platform's database access: plain JDBC on the H2 database whose URL is
 * the system property db.url (read whenever a connection opens), whatever the route. Inside a TX
 * of the calling thread every call uses that transaction's connection; otherwise each call opens
 * and closes its own auto-commit connection. Ids come from an in-memory counter seeded from the
 * clock instead of the platform's id service.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public final class DB {

    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() << 12);

    private DB() {
    }

    private interface Work<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, ps -> {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.sql.toString(), sql.params.toArray(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, null, DataSet::new);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::new);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql, DataSet::new);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, ps -> {
            bind(ps, params);
            ps.execute();
            return true;
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.sql.toString(), sql.params.toArray());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(sql, ps -> {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static int update(DBRoute route, String sql) {
        return run(sql, PreparedStatement::executeUpdate);
    }

    public static long genLongId(String tableName) {
        return ID.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.incrementAndGet();
        }
        return ids;
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(ID.incrementAndGet(), 36);
        }
        return ids;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection txConnection = TX.currentConnection();
        try {
            Connection connection = txConnection != null ? txConnection
                    : DriverManager.getConnection(System.getProperty("db.url"));
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                return work.run(ps);
            } finally {
                if (txConnection == null) {
                    connection.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws Exception {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }
}
