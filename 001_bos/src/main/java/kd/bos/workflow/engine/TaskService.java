package kd.bos.workflow.engine;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The engine's Task service.
 */
public interface TaskService {

    /**
     * Skips the task the execution waits on (or moves the execution on when there is none), with
     * the variables; a suspended process is activated first.
     */
    void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
            boolean isSuspendProcess);
}
