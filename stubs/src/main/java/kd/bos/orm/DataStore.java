// Stand-in internals, not a platform class: the one in-memory store behind ORM and the data service
// helpers. Entities are kept per entity number, keyed by primary key; callers always get copies, so
// a change counts only once it is saved. New ids come from one sequence. An entity that lives in a
// table (EntityTables) is kept under the table: entities over one table share its rows, and a row
// is read through an entity number as a copy of that entity's type. The raw SQL stand-in (DB) syncs
// such tables through rows, replace and version.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final Map<String, Long> VERSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private DataStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    private static String tableOf(String entity) {
        String table = EntityTables.tableOf(entity);
        return table == null ? entity : table;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>());
    }

    private static void changed(String entity) {
        VERSIONS.merge(tableOf(entity), 1L, Long::sum);
    }

    /** The row as an entity of the number: itself when it is one, else a copy with that entity's field names. */
    private static DynamicObject view(DynamicObject row, String entity) {
        String from = row.getDataEntityType().getName();
        if (from.equals(entity)) {
            return row;
        }
        DynamicObject ret = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (String name : row.getPropertyNames()) {
            ret.set(EntityTables.rename(from, name, entity), copyValue(row.get(name), ret));
        }
        return ret;
    }

    /** Stand-in internals for the raw SQL: copies of the rows of a table of entities. */
    public static synchronized List<DynamicObject> rows(String table) {
        List<DynamicObject> ret = new ArrayList<>();
        table(table).values().forEach(row -> ret.add(copy(row)));
        return ret;
    }

    /** Stand-in internals for the raw SQL: the rows of a table of entities become these; answers its version. */
    public static synchronized long replace(String table, List<DynamicObject> rows) {
        Map<Object, DynamicObject> t = table(table);
        t.clear();
        rows.forEach(row -> t.put(key(row.getPkValue()), row));
        changed(table);
        return version(table);
    }

    /** Stand-in internals for the raw SQL: a count that changes whenever the table's rows do. */
    public static synchronized long version(String table) {
        return VERSIONS.getOrDefault(table, 0L);
    }

    /** The key a primary key is stored under: numbers and numeric text as Long, else the text. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null) {
            return null;
        }
        String s = String.valueOf(pk).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject obj = table(entity).get(key(pk));
        if (obj == null) {
            return null;
        }
        DynamicObject row = view(obj, entity);
        return row == obj ? copy(obj) : row;
    }

    /** Copies of the entities that meet every filter, in the order they were first saved. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> ret = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            DynamicObject row = view(obj, entity);
            if (QFilter.testAll(filters, row)) {
                ret.add(row == obj ? copy(obj) : row);
            }
        }
        return ret;
    }

    /**
     * Saves the entity: a missing id (and a missing entry-row id) is taken from the sequence. Over a
     * row of another entity of the same table, the row keeps the fields the entity does not set.
     */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        DynamicObject row = copy(obj);
        DynamicObject old = table(entity).get(key(obj.getPkValue()));
        if (old != null && !old.getDataEntityType().getName().equals(entity)) {
            row = view(old, entity);
            for (String name : obj.getPropertyNames()) {
                row.set(name, copyValue(obj.get(name), row));
            }
        }
        table(entity).put(key(obj.getPkValue()), row);
        changed(entity);
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            obj.set("id", nextId());
        }
        for (Object v : valuesOf(obj)) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> keys = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> e : table(entity).entrySet()) {
            if (QFilter.testAll(filters, view(e.getValue(), entity))) {
                keys.add(e.getKey());
            }
        }
        keys.forEach(table(entity)::remove);
        if (!keys.isEmpty()) {
            changed(entity);
        }
        return keys.size();
    }

    /** A new, empty entity of the entity number. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The values a property path reaches from an entity: entry collections give one per row. */
    public static List<Object> values(Object current, String path) {
        List<Object> out = new ArrayList<>();
        collect(current, path.trim(), out);
        return out;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (path.isEmpty()) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            // a reference kept as its id answers for its "id"
            out.add("id".equalsIgnoreCase(path) ? current : null);
            return;
        }
        DynamicObject dyn = (DynamicObject) current;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        Object v = dyn.containsProperty(head) ? dyn.get(head) : dyn.get(head.toLowerCase());
        String ref = v == null || v instanceof DynamicObject || rest.isEmpty() || dyn.getDataEntityType() == null ? null
                : EntityTables.refOf(dyn.getDataEntityType().getName(), head);
        DynamicObject target = ref == null ? null : get(ref, v);
        if (target != null) {
            // a reference kept as its id is followed to its entity
            v = target;
        }
        if (rest.isEmpty() && v instanceof DynamicObject && !head.equalsIgnoreCase("id")) {
            out.add(v);
            return;
        }
        collect(v, rest, out);
    }

    /** The first value a property path reaches, or null. */
    public static Object value(Object current, String path) {
        List<Object> vals = values(current, path);
        return vals.isEmpty() ? null : vals.get(0);
    }

    /** Sorts entities by an order clause such as "createdate desc, id". */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> QFilter.order(value(a, field), value(b, field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    private static List<Object> valuesOf(DynamicObject obj) {
        List<Object> vals = new ArrayList<>();
        for (String name : obj.getPropertyNames()) {
            vals.add(obj.get(name));
        }
        return vals;
    }

    /** A deep copy: entry rows, referenced entities and multi-language texts are copied too. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject ret = new DynamicObject(obj.getDataEntityType());
        for (String name : obj.getPropertyNames()) {
            ret.set(name, copyValue(obj.get(name), ret));
        }
        return ret;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            for (DynamicObject row : src) {
                c.add(copy(row));
            }
            return c;
        }
        if (v instanceof ILocaleString) {
            return LocaleString.fromMap((ILocaleString) v);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** The plain rows of a query: one per entity, or one per entry row when a field is in an entry. */
    public static DynamicObjectCollection plain(String entity, List<DynamicObject> objs, String selectFields) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        for (DynamicObject obj : objs) {
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                if (dot > 0 && obj.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f[0].substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Arrays.asList((DynamicObject) null)
                    : new ArrayList<>((DynamicObjectCollection) obj.get(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(type);
                for (String[] f : fields) {
                    Object v;
                    if (entry != null && f[0].startsWith(entry + ".")) {
                        v = entryRow == null ? null : value(entryRow, f[0].substring(entry.length() + 1));
                    } else {
                        v = value(obj, f[0]);
                    }
                    row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
