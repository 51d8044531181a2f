// Stand-in internals, not a platform class: keeps the tables that entities live in (EntityTables) the
// same in H2 and in the in-memory store. Before a statement the store's rows of each such table the SQL
// names are written to H2 (when they changed since), and after a statement that writes they are read
// back: changed columns into the entities' fields (each keeping its Java type), rows gone are deleted,
// new rows become entities. Fields without a column stay as they are. Unset fields are written as 0 or ' '.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.EntityTables;

final class TableSync {

    private static final Pattern TABLE = Pattern.compile("\\bt_\\w+", Pattern.CASE_INSENSITIVE);
    private static final Map<String, Long> SYNCED = new HashMap<>();
    private static final Map<String, int[]> TYPES = new HashMap<>();

    private TableSync() {
    }

    /** Writes the changed tables of entities the SQL names to H2; answers them. */
    static Set<String> before(Connection conn, String sql) throws SQLException {
        Set<String> groups = new LinkedHashSet<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            String group = EntityTables.groupOf(m.group().toLowerCase());
            if (group != null) {
                groups.add(group);
            }
        }
        for (String group : groups) {
            if (!Objects.equals(SYNCED.get(group), DataStore.version(group))) {
                write(conn, group);
            }
        }
        return groups;
    }

    private static void write(Connection conn, String group) throws SQLException {
        List<DynamicObject> rows = DataStore.rows(group);
        for (String table : EntityTables.tablesOf(group)) {
            boolean lang = table.endsWith("_l");
            List<String> cols = EntityTables.columnsOf(table);
            int[] types = types(conn, table, cols);
            try (Statement st = conn.createStatement()) {
                st.execute("delete from " + table);
            }
            String names = lang ? cols.get(0) + ", flocaleid" + String.join(", ", cols).substring(cols.get(0).length())
                    : String.join(", ", cols);
            String marks = String.join(", ", Collections.nCopies(cols.size() + (lang ? 1 : 0), "?"));
            try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " (" + names + ") values (" + marks + ")")) {
                for (DynamicObject row : rows) {
                    String entity = row.getDataEntityType().getName();
                    ps.setObject(1, DataStore.key(row.getPkValue()));
                    if (!lang) {
                        for (int i = 1; i < cols.size(); i++) {
                            ps.setObject(i + 1, toSql(value(row, entity, table + "." + cols.get(i)), types[i]));
                        }
                        ps.addBatch();
                        continue;
                    }
                    Set<String> langs = new TreeSet<>();
                    for (String col : cols) {
                        Object v = value(row, entity, table + "." + col);
                        if (v instanceof ILocaleString) {
                            langs.addAll(((ILocaleString) v).keySet());
                        }
                    }
                    for (String l : langs) {
                        ps.setObject(2, l);
                        for (int i = 1; i < cols.size(); i++) {
                            Object v = value(row, entity, table + "." + cols.get(i));
                            ps.setObject(i + 2, v instanceof ILocaleString ? ((ILocaleString) v).get(l) : null);
                        }
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
        }
        SYNCED.put(group, DataStore.version(group));
    }

    /** Reads the tables back into the store after a statement that may have changed them. */
    static void after(Connection conn, Set<String> groups) throws SQLException {
        for (String group : groups) {
            read(conn, group);
        }
    }

    private static void read(Connection conn, String group) throws SQLException {
        Map<Object, DynamicObject> old = new HashMap<>();
        DataStore.rows(group).forEach(row -> old.put(DataStore.key(row.getPkValue()), row));
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        Map<Object, Map<String, LocaleString>> langs = new HashMap<>();
        for (String table : EntityTables.tablesOf(group)) {
            boolean lang = table.endsWith("_l");
            List<String> cols = EntityTables.columnsOf(table);
            int[] types = types(conn, table, cols);
            String select = "select " + String.join(", ", cols) + (lang ? ", flocaleid" : "") + " from " + table;
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(select)) {
                while (rs.next()) {
                    Object key = DataStore.key(rs.getObject(1));
                    if (table.equals(group)) {
                        DynamicObject row = old.get(key);
                        if (row == null) {
                            row = new DynamicObject(EntityMetadataCache.getDataEntityType(EntityTables.entitiesOf(group).get(0)));
                            row.set("id", key);
                        }
                        rows.put(key, row);
                    }
                    DynamicObject row = rows.get(key);
                    for (int i = 1; row != null && i < cols.size(); i++) {
                        String column = table + "." + cols.get(i);
                        Object v = rs.getObject(i + 1);
                        if (lang) {
                            if (v != null) {
                                langs.computeIfAbsent(key, k -> new HashMap<>())
                                        .computeIfAbsent(column, k -> new LocaleString()).put(rs.getString(cols.size() + 1), (String) v);
                            }
                            continue;
                        }
                        String field = EntityTables.fieldOf(row.getDataEntityType().getName(), row, column);
                        Object was = row.containsProperty(field) ? row.get(field) : null;
                        if (!Objects.equals(v, toSql(was, types[i]))) {
                            row.set(field, fromSql(v, was));
                        }
                    }
                }
            }
        }
        for (DynamicObject row : rows.values()) {
            readLangs(row, group, langs.getOrDefault(DataStore.key(row.getPkValue()), new HashMap<>()));
        }
        SYNCED.put(group, DataStore.replace(group, new ArrayList<>(rows.values())));
    }

    /** The multi-language fields of the row: their language rows, with the main column's text in the current language. */
    private static void readLangs(DynamicObject row, String group, Map<String, LocaleString> langs) {
        String entity = row.getDataEntityType().getName();
        for (String table : EntityTables.tablesOf(group)) {
            List<String> cols = EntityTables.columnsOf(table);
            for (int i = 1; table.endsWith("_l") && i < cols.size(); i++) {
                String field = EntityTables.fieldOf(entity, row, table + "." + cols.get(i));
                Object was = row.containsProperty(field) ? row.get(field) : null;
                LocaleString ls = langs.getOrDefault(table + "." + cols.get(i), new LocaleString());
                boolean inMain = EntityTables.columnsOf(entity, field).stream().anyMatch(c -> !c.contains("_l."));
                String main = !inMain || was == null ? null : was instanceof ILocaleString ? ((ILocaleString) was).getLocaleValue() : String.valueOf(was);
                if (main != null && !main.equals(ls.getLocaleValue())) {
                    ls.setLocaleValue(main);
                }
                if (was instanceof ILocaleString ? !was.equals(ls) : was == null && !ls.isEmpty()) {
                    row.set(field, ls);
                }
            }
        }
    }

    private static Object value(DynamicObject row, String entity, String column) {
        String field = EntityTables.fieldOf(entity, row, column);
        return field != null && row.containsProperty(field) ? row.get(field) : null;
    }

    private static int[] types(Connection conn, String table, List<String> cols) throws SQLException {
        if (!TYPES.containsKey(table)) {
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("select " + String.join(", ", cols) + " from " + table + " where 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                int[] types = new int[cols.size()];
                for (int i = 0; i < types.length; i++) {
                    types[i] = md.getColumnType(i + 1);
                }
                TYPES.put(table, types);
            }
        }
        return TYPES.get(table);
    }

    /**
     * A field's value as the column of the SQL type holds it; null when it cannot hold it. An unset
     * (or empty) value is kept as the platform keeps it: 0 in a number column, a blank in a text one.
     */
    private static Object toSql(Object v, int type) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof Enum) {
            v = ((Enum<?>) v).name();
        }
        if (v == null || "".equals(v)) {
            return type == Types.TIMESTAMP ? null : type == Types.CHAR || type == Types.VARCHAR ? " " : 0L;
        }
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                Object key = DataStore.key(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
                return key instanceof Long ? key : null;
            case Types.TIMESTAMP:
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
            default:
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
        }
    }

    /** A column's value as a field that held the value was (of the same Java type). */
    private static Object fromSql(Object v, Object was) {
        if (v instanceof Timestamp) {
            v = new Date(((Timestamp) v).getTime());
        }
        if (v == null || was == null) {
            return v;
        }
        if (was instanceof Boolean) {
            return "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
        }
        if (was instanceof DynamicObject) {
            DynamicObject ref = DataStore.get(((DynamicObject) was).getDataEntityType().getName(), v);
            return ref == null ? v : ref;
        }
        if (was instanceof ILocaleString) {
            LocaleString ls = LocaleString.fromMap((ILocaleString) was);
            ls.setLocaleValue(String.valueOf(v));
            return ls;
        }
        if (was instanceof String) {
            return String.valueOf(v);
        }
        if (was instanceof Integer && v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v;
    }
}
