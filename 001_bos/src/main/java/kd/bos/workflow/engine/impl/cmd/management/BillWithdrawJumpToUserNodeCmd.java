// Plain stand-in: jumping a withdrawn bill's process back to a user node is BPMN execution, which is
// not part of this build; the command refuses.
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Takes a withdrawn bill's process back to the user node it started from, in place of ending it.
 */
public class BillWithdrawJumpToUserNodeCmd implements Command<Void> {

    protected Long processInstanceId;
    protected boolean isSubProcess;

    public BillWithdrawJumpToUserNodeCmd(Long processInstanceId, boolean isSubProcess) {
        this.processInstanceId = processInstanceId;
        this.isSubProcess = isSubProcess;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        throw new UnsupportedOperationException("jumping a process to a user node is BPMN execution");
    }
}
