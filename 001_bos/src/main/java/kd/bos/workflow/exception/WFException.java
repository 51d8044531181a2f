package kd.bos.workflow.exception;

/**
 * A failure of the workflow that carries the failure that caused it.
 */
public class WFException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFException(String message, Throwable cause) {
        // The message becomes the text of the engine's plain "%s" code; the type stays null.
        super(message, cause);
    }

    public WFException(String message) {
        super(message);
    }
}
