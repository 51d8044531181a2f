// Stand-in internals, not a platform class: metadata kept as the properties set on it, turned
// into the map the client is sent (nested metadata and lists of it become maps and lists).
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Props {

    private final Map<String, Object> props = new LinkedHashMap<>();

    protected void put(String name, Object value) {
        props.put(name, value);
    }

    /** The properties set, with the metadata type, as the client gets them. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        for (Map.Entry<String, Object> e : props.entrySet()) {
            map.put(e.getKey(), convert(e.getValue()));
        }
        return map;
    }

    private static Object convert(Object value) {
        if (value instanceof Props) {
            return ((Props) value).toMap();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(convert(item));
            }
            return list;
        }
        return value;
    }
}
