package kd.bos.workflow.exception;

/**
 * Raised when a caller hands over an argument the engine cannot work with.
 */
public class WFIllegalArgumentException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFIllegalArgumentException(String message) {
        super(WFErrorCode.illegAlargumentException(), message);
    }
}
