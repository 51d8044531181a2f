package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of an operation on a batch of tasks: how many succeeded and failed, each task's
 * result, or why the whole batch was refused.
 */
public class BatchOperateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String validateMsg;
    /**
     * The counts are set by the caller, not counted from operateResults, so nothing keeps them in
     * step.
     */
    private int sucessCount;
    private int failedCount;
    /**
     * Null until set. When validateMsg is set no task was tried, so there may be no results.
     */
    private List<OperateResult> operateResults;

    /**
     * Why the batch was refused before any task was tried; null when it was tried.
     */
    public String getValidateMsg() {
        return validateMsg;
    }

    public void setValidateMsg(String validateMsg) {
        this.validateMsg = validateMsg;
    }

    public int getSucessCount() {
        return sucessCount;
    }

    public void setSucessCount(int sucessCount) {
        this.sucessCount = sucessCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public List<OperateResult> getOperateResults() {
        return operateResults;
    }

    public void setOperateResults(List<OperateResult> operateResults) {
        this.operateResults = operateResults;
    }
}
