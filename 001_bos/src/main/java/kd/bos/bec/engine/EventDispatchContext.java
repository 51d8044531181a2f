package kd.bos.bec.engine;

/**
 * The context of dispatching one business event to its subscriptions.
 */
public class EventDispatchContext {
}
