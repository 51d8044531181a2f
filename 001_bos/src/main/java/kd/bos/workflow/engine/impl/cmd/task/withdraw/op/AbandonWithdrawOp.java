/*
 * Withdraws a whole bill's process. It records the process instance and the abandonProcess type on
 * the shared context and appends the bill number to the context's operation log. It sets the local
 * exceptionEvent variable to unsubmit and fires the withdraw_audited_proc execution listeners.
 * Depending on configuration, it either sends a top-level instance back to a user node, or
 * abandons the process and marks the instance inactive, then appends a success message to the log.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillWithdrawJumpToUserNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class AbandonWithdrawOp implements IWithdrawOp {
    protected static Log logger = LogFactory.getLog(AbandonWithdrawOp.class);

    private ExecutionEntity procInstance;
    private WithdrawContext withdrawContext;

    /**
     * Both arguments are kept as given; withdraw writes the instance into the context before
     * anything else reads it.
     */
    public AbandonWithdrawOp(ExecutionEntity procInstance, WithdrawContext withdrawContext) {
        this.procInstance = procInstance;
        this.withdrawContext = withdrawContext;
    }

    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        withdrawContext.setProcInst(procInstance);
        withdrawContext.setWithdrawType("abandonProcess");
        StringBuilder operationLog = withdrawContext.getOperationLog();
        operationLog.append(String.format(ResManager.loadKDString("单据【%s】", "UnsubmitBillDealProcess_4", "bos-wf-engine"), procInstance.getBillNo()));
        Long procInstId = procInstance.getProcessInstanceId();

        Process process = ProcessDefinitionUtil.getProcess(procInstance.getProcessDefinitionId(), procInstId);
        // The variable is set before the listeners fire, so they can read unsubmit while handling
        // withdraw_audited_proc.
        procInstance.setVariableLocal("exceptionEvent", "unsubmit");
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                .executeExecutionListeners(process, procInstance, "withdraw_audited_proc");
        // The jump needs strong control support, the jump-to-user-node setting and an instance
        // with no super execution. If any of the three is missing, the process is abandoned with
        // the billAbort reason instead.
        if (WfConfigurationUtil.isSupportStrongControl() && WfConfigurationUtil.isBillWithdrawJumpToUserNode() && procInstance.getSuperExecution() == null) {
            logger.debug("procInstId:" + procInstId + "BillWithdrawJumpToUserNodeC");
            new BillWithdrawJumpToUserNodeCmd(procInstId, false).execute(commandContext);
        } else {
            ILocaleString cause = ResManager.getLocaleString("整单撤回终止流程", "UpgradeWithdrawTaskCmd_115", "bos-wf-engine");
            new AbandonProcessCmd(procInstId, cause, "billAbort").execute(commandContext);
            logger.debug("procInstId:" + procInstId + "AbandonProcessCmd");
            //终止后手动关闭流程实例
            procInstance.setActive(false);
            // The inactive flag is persisted through the execution manager after the abandon
            // command has run.
            commandContext.getExecutionEntityManager().update(procInstance);
        }
        operationLog.append(ResManager.loadKDString("整单撤回成功", "AbandonWithdrawOp_0", "bos-wf-engine"));
        // No WithdrawResult is built here; callers see the outcome through the context, whose
        // operation log now holds the bill number and the success text.
        return null;
    }
}
