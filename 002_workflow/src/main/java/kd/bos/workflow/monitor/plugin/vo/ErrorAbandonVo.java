package kd.bos.workflow.monitor.plugin.vo;

import java.util.List;

import kd.bos.workflow.engine.pojo.ErrorAbandonProcess;

/**
 * The result of abandoning process instances in batch: how many were abandoned and those that
 * could not be.
 */
public class ErrorAbandonVo {

    /**
     * Filled from the job's "successCount" and "errorAbandonProcesses".
     */
    private int successCount;
    private List<ErrorAbandonProcess> errorAbandonProcesses;

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public List<ErrorAbandonProcess> getErrorAbandonProcesses() {
        return errorAbandonProcesses;
    }

    public void setErrorAbandonProcesses(List<ErrorAbandonProcess> errorAbandonProcesses) {
        this.errorAbandonProcesses = errorAbandonProcesses;
    }
}
