// Stand-in for the host platform's service dispatch: a service of an application is called by its
// name. Each part names its services' implementations in "dispatch/services.properties" resources
// (serviceName=class); the named method is called on a new instance, in this process.
package kd.bos.login.service;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class DispatchServiceHelper {

    private static Properties services;

    private DispatchServiceHelper() {
    }

    private static synchronized Properties services() {
        if (services == null) {
            services = new Properties();
            try {
                Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources("dispatch/services.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        services.load(in);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the services", e);
            }
        }
        return services;
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        // In this stub appId is used only in the error message: the service is looked up by its
        // name alone, across every part's properties, unlike the platform, which calls the service
        // of the application that appId names.
        String implementation = services().getProperty(serviceName);
        if (implementation == null) {
            throw new IllegalArgumentException("no service " + serviceName + " in application " + appId);
        }
        try {
            Object service = Class.forName(implementation.trim()).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call service " + serviceName, e);
        }
    }
}
