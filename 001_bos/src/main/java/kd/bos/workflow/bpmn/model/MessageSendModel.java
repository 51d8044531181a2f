package kd.bos.workflow.bpmn.model;

/**
 * A receiver setting of a node's message.
 */
public class MessageSendModel {
}
