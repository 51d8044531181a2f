// Stand-in internals, not a platform class: the entity-to-table and field-to-column mapping of every
// "db/entities.properties" resource on the class path (each part ships it beside its "db/schema.sql").
// "entity=table": the entity's rows are the table's rows (several entities may share a table).
// "entity.field=column ...": the field's columns; "table.column" names a column of another table, whose
// rows carry the entity's id in the column its "id" field names there; a table whose name ends in "_l"
// holds one row (fid, flocaleid) per language of the multi-language fields. "@entity" among them: the
// field keeps the id of a row of that entity, which a property path follows.
package kd.bos.orm;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class EntityTables {

    /** entity -> its table */
    private static final Map<String, String> TABLE = new HashMap<>();
    /** entity -> field -> its columns as "table.column" */
    private static final Map<String, Map<String, List<String>>> COLUMNS = new HashMap<>();
    /** entity -> "table.column" -> field */
    private static final Map<String, Map<String, String>> FIELDS = new HashMap<>();
    /** "entity.field" -> the entity its ids refer to */
    private static final Map<String, String> REFS = new HashMap<>();
    /** a table of an entity -> the table of the entity (the table's group) */
    private static final Map<String, String> GROUP = new HashMap<>();
    /** the table of entities -> the entities, by name; -> its tables, its own first */
    private static final Map<String, List<String>> ENTITIES = new HashMap<>();
    private static final Map<String, Set<String>> TABLES = new HashMap<>();
    /** a table -> its key column, then the columns of fields */
    private static final Map<String, Set<String>> TABLE_COLUMNS = new HashMap<>();

    static {
        Map<String, String[]> fields = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = EntityTables.class.getClassLoader().getResources("db/entities.properties");
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
                for (String key : p.stringPropertyNames()) {
                    String value = p.getProperty(key).trim().toLowerCase();
                    if (key.indexOf('.') < 0) {
                        TABLE.put(key, value);
                    } else {
                        fields.put(key, value.split("\\s+"));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read db/entities.properties", e);
        }
        // the "id" columns first: they are the key columns of the tables
        fields.entrySet().stream().sorted((a, b) -> Boolean.compare(!a.getKey().endsWith(".id"), !b.getKey().endsWith(".id")))
                .forEach(e -> {
                    int dot = e.getKey().indexOf('.');
                    String entity = e.getKey().substring(0, dot);
                    String field = e.getKey().substring(dot + 1);
                    for (String column : e.getValue()) {
                        if (column.startsWith("@")) {
                            REFS.put(entity + "." + field.toLowerCase(), column.substring(1));
                        } else {
                            String main = TABLE.get(entity);
                            String qualified = column.indexOf('.') < 0 ? main + "." + column : column;
                            String table = qualified.substring(0, qualified.indexOf('.'));
                            COLUMNS.computeIfAbsent(entity, k -> new HashMap<>()).computeIfAbsent(field, k -> new ArrayList<>())
                                    .add(qualified);
                            FIELDS.computeIfAbsent(entity, k -> new HashMap<>()).put(qualified, field);
                            GROUP.put(table, main);
                            TABLES.computeIfAbsent(main, k -> new LinkedHashSet<>(Collections.singleton(main))).add(table);
                            TABLE_COLUMNS.computeIfAbsent(table, k -> new LinkedHashSet<>())
                                    .add(qualified.substring(table.length() + 1));
                        }
                    }
                });
        TABLE.forEach((entity, table) -> ENTITIES.computeIfAbsent(table, k -> new ArrayList<>()).add(entity));
        ENTITIES.values().forEach(Collections::sort);
    }

    private EntityTables() {
    }

    /** The table the entity's rows live in, or null. */
    public static String tableOf(String entity) {
        return TABLE.get(entity);
    }

    /** The entity the field's ids refer to, or null. */
    public static String refOf(String entity, String field) {
        return REFS.get(entity + "." + field.toLowerCase());
    }

    /** The table of the entities a table belongs to, or null when no entity lives in it. */
    public static String groupOf(String table) {
        return GROUP.get(table);
    }

    /** The entities over the table, by name. */
    public static List<String> entitiesOf(String table) {
        return table == null ? Collections.emptyList() : ENTITIES.getOrDefault(table, Collections.emptyList());
    }

    /** The tables of the entities of the table: itself first, then those holding more of their fields. */
    public static Set<String> tablesOf(String table) {
        return TABLES.get(table);
    }

    /** The columns of a table the entities' fields are kept in: the key column first. */
    public static List<String> columnsOf(String table) {
        return new ArrayList<>(TABLE_COLUMNS.get(table));
    }

    /** The field's columns ("table.column"); empty when it has none. */
    public static List<String> columnsOf(String entity, String field) {
        return COLUMNS.getOrDefault(entity, Collections.emptyMap()).getOrDefault(field, Collections.emptyList());
    }

    /**
     * The field of a row of the entity that holds the column: the entity's own, else one of another
     * entity over the same table, that the row holds if any.
     */
    public static String fieldOf(String entity, DynamicObject row, String column) {
        String own = FIELDS.getOrDefault(entity, Collections.emptyMap()).get(column);
        if (own != null) {
            return own;
        }
        String first = null;
        for (String other : entitiesOf(GROUP.get(column.substring(0, column.indexOf('.'))))) {
            String field = FIELDS.getOrDefault(other, Collections.emptyMap()).get(column);
            if (field != null && row != null && row.containsProperty(field)) {
                return field;
            }
            first = first == null ? field : first;
        }
        return first;
    }

    /** The name of a field of one entity in another entity over the same table. */
    public static String rename(String from, String field, String to) {
        List<String> columns = columnsOf(from, field);
        String own = columns.isEmpty() ? null : FIELDS.getOrDefault(to, Collections.emptyMap()).get(columns.get(0));
        return own == null ? field : own;
    }
}
