/*
 * Maps service interfaces to implementation class names and keeps one instance per interface:
 * getService(Class) creates it by reflection inside computeIfAbsent. The name-based lookup scans
 * the registered interfaces by simple name and hands off to the class-based one.
 */
package kd.bos.workflow.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.service.WorkflowService;

/**
 * Hands out the workflow's services; each implementation is created once, on first demand.
 */
public class ServiceFactory {

    private static final Map<Class<?>, String> IMPLEMENTATIONS = new HashMap<>();
    /**
     * ConcurrentHashMap's computeIfAbsent runs the creation at most once per key, even when
     * threads ask at the same time.
     */
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        IMPLEMENTATIONS.put(WorkflowService.class, "kd.bos.workflow.service.impl.WorkflowServiceImpl");
    }

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) INSTANCES.computeIfAbsent(type, t -> {
            try {
                // Needs a no-argument constructor; a missing class or constructor becomes an
                // IllegalStateException, and then no instance is stored.
                return Class.forName(IMPLEMENTATIONS.get(t)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no implementation of " + t.getName(), e);
            }
        });
    }

    /**
     * The service of the interface of the simple name, e.g. "WorkflowService".
     */
    public static Object getService(String serviceName) {
        // Only the simple name is compared, e.g. "WorkflowService" matches the registered
        // interface; any other name ends in the IllegalArgumentException.
        for (Class<?> type : IMPLEMENTATIONS.keySet()) {
            if (type.getSimpleName().equals(serviceName)) {
                return getService(type);
            }
        }
        throw new IllegalArgumentException("no service " + serviceName);
    }
}
