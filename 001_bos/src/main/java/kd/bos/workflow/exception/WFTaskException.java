/*
 * Task failure with an error code, with or without a cause; both constructors set the same type,
 * "task", and neither sets solution text.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when an operation on a task fails.
 */
public class WFTaskException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFTaskException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
        this.type = "task";
    }

    public WFTaskException(Throwable e, ErrorCode errorCode, Object... params) {
        super(e, errorCode, params);
        this.type = "task";
    }
}
