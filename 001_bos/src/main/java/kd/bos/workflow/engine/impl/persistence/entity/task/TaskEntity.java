package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * A running task (entity "wf_task").
 */
public interface TaskEntity extends Entity, TaskInfo, AgentTask {
}
