package kd.bos.workflow.engine.impl;

import java.util.Map;

import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class TaskServiceImpl extends ServiceImpl implements TaskService {

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
            boolean isSuspendProcess) {
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
    }
}
