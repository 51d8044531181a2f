package kd.bos.workflow.exception;

/**
 * Raised when a caller passes a missing or wrong argument.
 */
public class WFIllegalArgumentException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFIllegalArgumentException(String message) {
        // The message fills the code's single placeholder, and no cause is kept.
        super(WFErrorCode.illegAlargumentException(), message);
        this.type = "illegalArgument";
    }
}
