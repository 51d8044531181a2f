/*
 * Job-handling failure that always carries a cause and an error code, typed "job" and given the
 * unknown-job solution text.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when a job cannot be handled.
 */
public class WfJobException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WfJobException(Throwable e, ErrorCode errorCode, Object... params) {
        super(e, errorCode, params);
        this.type = "job";
        this.solution = Solution.JOB_UNKNOWN.getDesc();
    }
}
