package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when an object the workflow works on (a task, a process instance) no longer exists.
 */
public class WFObjectNotFoundException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFObjectNotFoundException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
        // Set after super(...), so it overrides whatever type the base constructor gives.
        this.type = "objectNotFound";
    }
}
