package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;

/**
 * Raised when a business operation the workflow ran did not succeed on every bill; it carries the
 * operation's result.
 */
public class WFBizOperationException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: the result is not serialized, so it is null after deserializing, and also null
     * until set.
     */
    private transient OperationResult operationResult;

    public WFBizOperationException(Throwable e, ErrorCode errorCode, Object... params) {
        super(e, errorCode, params);
        this.type = "bizOperation";
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
