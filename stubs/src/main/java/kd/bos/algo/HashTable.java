// Stand-in for the host platform's hash table of a data set: its rows by the value of a key field.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class HashTable {

    private final Map<Object, Row> rows = new HashMap<>();

    void put(Object key, Row row) {
        rows.put(key(key), row);
    }

    /** Stand-in internals: the row of the key, or null. */
    public Row get(Object key) {
        return rows.get(key(key));
    }

    // keys compare by text, so a Long id meets the same id read as another number type
    private static Object key(Object key) {
        return key == null ? null : String.valueOf(key);
    }
}
