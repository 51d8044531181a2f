// Stand-in for the host platform's registry of control types: custom controls register their
// class.
package kd.bos.form;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ControlTypes {

    private static final Set<Class<?>> TYPES = ConcurrentHashMap.newKeySet();

    private ControlTypes() {
    }

    public static void register(Class<?> type) {
        TYPES.add(type);
    }

    /** Stand-in internals: whether a control class was registered. */
    public static boolean isRegistered(Class<?> type) {
        return TYPES.contains(type);
    }
}
