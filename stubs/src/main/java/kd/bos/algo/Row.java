// Stand-in for the host platform's data set row: column values by name (case-insensitive) or index.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<Object> ordered = new ArrayList<>();

    public Row(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            this.values.put(e.getKey().toLowerCase(), e.getValue());
            ordered.add(e.getValue());
        }
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public Object get(int index) {
        return ordered.get(index);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
    }

    /** Stand-in internals: the values by lower-case field name, in order. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
