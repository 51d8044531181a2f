// Stand-in for the host platform's service factory: one in-process implementation of each host
// service, created on first use.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobDispatcherImpl;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(JobDispatcher.class, new JobDispatcherImpl());
    }

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type);
    }
}
