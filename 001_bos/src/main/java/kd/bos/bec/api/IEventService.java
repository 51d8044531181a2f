package kd.bos.bec.api;

/**
 * The event centre's service that applications call to run a subscriber's plugin.
 */
public interface IEventService {

    /**
     * Calls the method of a new instance of the plugin class with the arguments.
     */
    Object invokeEventPlugin(String pluginClass, String methodName, Object[] args);
}
