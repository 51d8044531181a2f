// Plain stand-in: moving a process instance from node to node is BPMN execution, which is not part
// of this build. The command checks the instance as a jump does, ends the task at the source node
// with its to-dos, puts that execution at the target node and plans it to go on from there; the
// job enters the node on the plain execution (PlainExecution), for the node's earlier handlers.
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Jumps a running process instance from the source node to the target node; a suspended instance
 * does not jump.
 */
public class JumpToNodeCmd implements Command<Void> {

    protected Long processInstanceId;
    protected String destNodeId;
    protected String srcNodeId;

    public JumpToNodeCmd(Long processInstanceId, String destNodeId, String srcNodeId) {
        this.processInstanceId = processInstanceId;
        this.destNodeId = destNodeId;
        this.srcNodeId = srcNodeId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ExecutionEntity instance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        if (instance == null) {
            throw new WFEngineException(String.format(ResManager.loadKDString("流程实例[%s]不存在或已结束。",
                    "JumpToNodeCmd_1", "bos-wf-engine"), processInstanceId));
        }
        String state = instance.getSuspensionState();
        // Only the two suspension codes block the jump. Any other state, null included, lets it go
        // ahead.
        if (ManagementConstants.SUSPENDED.getStateCode().equals(state)
                || ManagementConstants.CUSTOMSUSPEND.getStateCode().equals(state)) {
            throw new WFEngineException(WFErrorCode.processSuspend(), processInstanceId);
        }
        // The first active execution on the source node is taken. A later match replaces it only
        // if that match is not the instance itself. So the last such path wins, and the instance
        // is used only when it matches first and nothing else does.
        ExecutionEntity source = null;
        for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(processInstanceId)) {
            // the path's execution rather than the instance, which names the same node
            if (execution.isActive() && srcNodeId != null && srcNodeId.equals(execution.getActivityId())
                    && (source == null || !execution.getId().equals(processInstanceId))) {
                source = execution;
            }
        }
        // A null source node id never matches, so it always ends here.
        if (source == null) {
            throw new WFEngineException(String.format(ResManager.loadKDString("流程不在节点[%s]上，不能从该节点跳转。",
                    "JumpToNodeCmd_2", "bos-wf-engine"), srcNodeId));
        }
        TaskHelper taskHelper = new TaskHelper();
        // The to-do is removed together with its task. Setting currenttaskid to 0 stops the
        // execution pointing at the deleted task.
        if (WfUtils.isNotEmpty(source.getCurrentTaskId())) {
            taskHelper.deleteToDo(commandContext, source.getCurrentTaskId());
            taskHelper.deleteTask(source.getCurrentTaskId(), "jump", false);
            source.getDynamicObject().set("currenttaskid", 0L);
        }
        source.setActivityId(destNodeId);
        // The execution is saved on the target node before the continuation is planned, so the
        // stored state already names the target.
        commandContext.getExecutionEntityManager().update(source);
        taskHelper.planExecutionOperationAsync(commandContext, source);
        return null;
    }
}
