package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when the workflow cannot tell people through a message service.
 */
public class WFMessageServiceException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFMessageServiceException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
        // Set after super(...), so it overrides whatever type the base constructor gives.
        this.type = "messageService";
    }
}
