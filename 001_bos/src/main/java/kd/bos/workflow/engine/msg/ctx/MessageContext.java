package kd.bos.workflow.engine.msg.ctx;

/**
 * Where a message is sent from: its process, task and business object.
 */
public class MessageContext {
}
