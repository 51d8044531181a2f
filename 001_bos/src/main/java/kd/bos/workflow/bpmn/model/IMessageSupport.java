package kd.bos.workflow.bpmn.model;

/**
 * A node whose handlers get messages about its tasks.
 */
public interface IMessageSupport {
}
