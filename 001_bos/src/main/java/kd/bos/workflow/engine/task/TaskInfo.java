package kd.bos.workflow.engine.task;

/**
 * What a task tells about itself.
 */
public interface TaskInfo {

    Long getId();

    String getEntityNumber();
}
