// Stand-in for the host platform's thread-bound values.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }
}
