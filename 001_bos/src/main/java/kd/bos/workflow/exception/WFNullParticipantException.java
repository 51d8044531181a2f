/*
 * Wraps a cause and an error code, and marks itself with its own type and solution text for
 * whoever reports the failure.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when a node has no participant.
 */
public class WFNullParticipantException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFNullParticipantException(Throwable e, ErrorCode errorCode, Object... params) {
        super(e, errorCode, params);
        this.type = "nullParticipant";
        // The solution text comes from the NULL_PARTICIPANT entry, so callers never pass it in.
        this.solution = Solution.NULL_PARTICIPANT.getDesc();
    }
}
