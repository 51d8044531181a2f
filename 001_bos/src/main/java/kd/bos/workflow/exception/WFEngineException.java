package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Base exception of the workflow engine. The type names the kind of failure and the solution
 * tells the administrator how to remedy it.
 */
public class WFEngineException extends KDException {

    private static final long serialVersionUID = 1L;

    /**
     * Used by the message-only constructors; its text is only "%s", so the message shows as given.
     */
    private static final ErrorCode ENGINE_ERROR = new ErrorCode("bos.wf.engine", "%s");

    /**
     * Null unless a subclass or setType names it.
     */
    protected String type;
    protected String solution;
    /**
     * Filled by ExceptionUtil.createContextException when a job failure left it null.
     */
    protected Long processDefId;

    public WFEngineException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public WFEngineException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public WFEngineException(String message, Throwable cause) {
        super(cause, ENGINE_ERROR, message);
    }

    public WFEngineException(String message) {
        super(ENGINE_ERROR, message);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSolution() {
        return solution;
    }

    /**
     * The process definition the failure happened in, when known.
     */
    public Long getProcessDefId() {
        return processDefId;
    }

    /**
     * Whether the failure suspends the process instance instead of only being reported.
     */
    public boolean needsSuspendProinstance() {
        // Every engine exception suspends the instance unless a subclass overrides this.
        return true;
    }

    /**
     * Whether the administrators are told of the failure.
     */
    public boolean needsSendAlarmMsg() {
        // No alarm by default; a subclass must override this to send one.
        return false;
    }

    /**
     * Whether the failed work should be tried again.
     */
    public boolean needsRetry() {
        // No retry by default; a subclass must override this to ask for one.
        return false;
    }
}
