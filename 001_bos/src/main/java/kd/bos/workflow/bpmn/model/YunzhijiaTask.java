package kd.bos.workflow.bpmn.model;

/**
 * An approval node whose handlers work in Yunzhijia; a multi-instance one has a task per handler
 * under one parent task.
 */
public class YunzhijiaTask extends AuditTask {
}
