package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * The outcome of an operation on one task of a batch: the operation, "success" or "failed", and
 * why.
 */
public class OperateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operateType;
    /**
     * This is a plain string, so nothing here holds it to "success" or "failed".
     */
    private String operateStatus;
    private String operateMsg;

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getOperateStatus() {
        return operateStatus;
    }

    public void setOperateStatus(String operateStatus) {
        this.operateStatus = operateStatus;
    }

    public String getOperateMsg() {
        return operateMsg;
    }

    public void setOperateMsg(String operateMsg) {
        this.operateMsg = operateMsg;
    }
}
