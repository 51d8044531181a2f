package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when the business work around a task (its bill, its operations) fails.
 */
public class WFBizException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFBizException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
        // Set after super(...), so it overrides whatever type the base constructor gives.
        this.type = "bizException";
    }
}
