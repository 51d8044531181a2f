// Stand-in for the host platform's binder of the DCXML serializer: tells which class an element
// names. Elements it does not bind are entities of the entity number the element names.
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

public class DcBinder {

    private final Map<String, Class<?>> types = new HashMap<>();

    /** Binds each class to the element named as its simple name. */
    public DcBinder(Class<?>... beanTypes) {
        for (Class<?> type : beanTypes) {
            types.put(type.getSimpleName(), type);
        }
    }

    /** The class the element names, or null for an entity element. */
    public Class<?> bindToType(String elementName) {
        return types.get(elementName);
    }
}
