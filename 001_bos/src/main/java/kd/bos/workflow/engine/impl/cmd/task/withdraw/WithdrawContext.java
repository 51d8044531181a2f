package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What a withdrawal works on, shared by its operation and listeners: the process instance, the
 * withdrawn task's history, the kind of withdrawal, and the text of its operation log.
 */
public class WithdrawContext {

    private ExecutionEntity procInst;
    private HistoricTaskInstanceEntity hiTask;
    private String withdrawType;
    /**
     * One builder per context that is never replaced. The operation and every listener append to
     * the same text.
     */
    private final StringBuilder operationLog = new StringBuilder();

    public ExecutionEntity getProcInst() {
        return procInst;
    }

    public void setProcInst(ExecutionEntity procInst) {
        this.procInst = procInst;
    }

    public HistoricTaskInstanceEntity getHiTask() {
        return hiTask;
    }

    public void setHiTask(HistoricTaskInstanceEntity hiTask) {
        this.hiTask = hiTask;
    }

    /**
     * "abandonProcess", "deleteProcess", ...
     */
    public String getWithdrawType() {
        return withdrawType;
    }

    public void setWithdrawType(String withdrawType) {
        this.withdrawType = withdrawType;
    }

    public StringBuilder getOperationLog() {
        return operationLog;
    }
}
