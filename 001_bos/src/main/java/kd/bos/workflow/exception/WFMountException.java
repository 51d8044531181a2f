package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when a bill cannot be recorded on the business flow it takes part in.
 */
public class WFMountException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes any error code; the type and solution stay null.
     */
    public WFMountException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
    }
}
