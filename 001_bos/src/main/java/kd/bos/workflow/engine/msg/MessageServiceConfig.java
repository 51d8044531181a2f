package kd.bos.workflow.engine.msg;

/**
 * A configured message service.
 */
public class MessageServiceConfig {
}
