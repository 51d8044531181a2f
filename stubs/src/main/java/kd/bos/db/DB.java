// Stand-in for the host platform's raw SQL access: runs the SQL on one in-memory H2 database in
// PostgreSQL mode. On first use it creates the tables of every "db/schema.sql" resource on the
// class path (each part ships the tables its SQL names). The tables entities live in hold the rows
// of the in-memory store: TableSync writes them before a statement and reads them back after one
// that writes.
package kd.bos.db;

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
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static Connection connection;

    private DB() {
    }

    private static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(
                        "jdbc:h2:mem:workflow;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", "sa", "");
                Enumeration<URL> schemas = DB.class.getClassLoader().getResources("db/schema.sql");
                while (schemas.hasMoreElements()) {
                    try (InputStream in = schemas.nextElement().openStream(); Statement st = connection.createStatement()) {
                        for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!ddl.trim().isEmpty()) {
                                st.execute(ddl);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot open the in-memory database", e);
            }
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof Enum) {
                    p = ((Enum<?>) p).name();
                }
                if (p instanceof Date && !(p instanceof Timestamp)) {
                    p = new Timestamp(((Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    /**
     * The route argument is ignored here, and every call runs on the single H2 connection, unlike
     * the platform's DB, where the route selects the database the SQL runs on.
     */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            TableSync.before(connection(), sql);
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try {
            Set<String> tables = TableSync.before(connection(), sql);
            try (PreparedStatement ps = prepare(sql, params)) {
                return ps.execute();
            } finally {
                TableSync.after(connection(), tables);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        try {
            Set<String> tables = TableSync.before(connection(), sql);
            try {
                for (int i = 0; i < paramsList.size(); i++) {
                    try (PreparedStatement ps = prepare(sql, paramsList.get(i))) {
                        counts[i] = ps.executeUpdate();
                    }
                }
            } finally {
                TableSync.after(connection(), tables);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return counts;
    }
}
