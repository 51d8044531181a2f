/*
 * Runs a subscriber's plugin by reflection: it loads the named class, makes a new instance, and
 * calls the first public method whose name and parameter count match the arguments. Failures
 * inside the plugin come back unwrapped when they are runtime exceptions.
 */
package kd.bos.bec.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.bec.api.IEventService;

/**
 * Runs subscribers' Java plugins.
 */
public class EventServiceImpl implements IEventService {

    @Override
    public Object invokeEventPlugin(String pluginClass, String methodName, Object[] args) {
        try {
            // Needs an accessible no-argument constructor. A new instance is made on each call, so
            // no plugin state carries over between calls.
            Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            // Matching checks only the name and the argument count, including inherited public
            // methods. Argument types are first checked by invoke.
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(plugin, args);
                }
            }
            throw new IllegalArgumentException(String.format("plugin %s has no method %s", pluginClass, methodName));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // Checked exceptions thrown by the plugin are wrapped in IllegalStateException;
            // runtime ones are rethrown as they are.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run plugin " + pluginClass, e);
        }
    }
}
