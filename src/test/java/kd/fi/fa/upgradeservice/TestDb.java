package kd.fi.fa.upgradeservice;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The tests' one helper: a fresh in-memory database with the schema, SQL runs and reads. */
public final class TestDb {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestDb() {
    }

    /** Points db.url at a new in-memory database and loads the schema as it ships. */
    public static void fresh() {
        System.setProperty("db.url", "jdbc:h2:mem:test" + COUNTER.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        exec("RUNSCRIPT FROM 'classpath:schema.sql'");
    }

    public static void exec(String... sqls) {
        try (Connection c = DriverManager.getConnection(System.getProperty("db.url")); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first column of every row, in order. */
    public static List<Object> column(String sql) {
        List<Object> values = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(System.getProperty("db.url")); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** The first column of the first row, or null when there is none. */
    public static Object value(String sql) {
        List<Object> values = column(sql);
        return values.isEmpty() ? null : values.get(0);
    }
}
