// Stand-in for the platform (kd.bos): SQL on one embedded in-memory H2 database per JVM, created from
// every schema.sql on the classpath. The platform's dialect is turned into H2's: a trailing ';' is
// dropped and "SELECT TOP n,m ..." becomes "SELECT ... LIMIT n OFFSET m". Column labels come back upper
// case. Inside TX.requiresNew() the thread's statements run on its transaction.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;

public class DB {
    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1";
    private static final Pattern TOP = Pattern.compile("(?is)^\\s*SELECT\\s+TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$");
    private static final Map<String, AtomicLong> IDS = new ConcurrentHashMap<>();
    private static boolean created;

    public static Connection connect() throws SQLException {
        if (!created) {
            created = true;
            reset();
        }
        return DriverManager.getConnection(URL);
    }

    /** Drops every table and creates them again from the schema.sql files. */
    public static synchronized void reset() {
        created = true;
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            Enumeration<URL> schemas = DB.class.getClassLoader().getResources("schema.sql");
            while (schemas.hasMoreElements()) {
                try (InputStream in = schemas.nextElement().openStream()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        return run(sql, Collections.singletonList(params), true);
    }

    public static void execute(String sql, Object... params) {
        run(sql, Collections.singletonList(params), false);
    }

    public static void executeBatch(String sql, List<Object[]> params) {
        run(sql, params, false);
    }

    /** The next id of one long sequence per table. */
    public static long genLongId(String table) {
        // Each lower-cased table name has its own in-memory counter that starts after 1000000000,
        // and reset() does not clear it. Ids are therefore unique only within one JVM, unlike the
        // platform's generator, whose ids stay unique across runs.
        return IDS.computeIfAbsent(table.toLowerCase(), t -> new AtomicLong(1000000000L)).incrementAndGet();
    }

    private static List<Map<String, Object>> run(String sql, List<Object[]> batch, boolean isQuery) {
        Connection tx = TX.current();
        try (Connection own = tx == null ? connect() : null; PreparedStatement ps = (tx == null ? own : tx).prepareStatement(ksql(sql))) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object[] params : batch) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object p = params[i];
                    ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
                }
                if (!isQuery) {
                    ps.executeUpdate();
                    continue;
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static String ksql(String sql) {
        String s = sql.trim().replaceAll(";\\s*$", "");
        Matcher m = TOP.matcher(s);
        return m.matches() ? "SELECT " + m.group(3) + " LIMIT " + m.group(1) + " OFFSET " + m.group(2) : s;
    }
}
