package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised in a parent process when its sub-process failed.
 */
public class WFSubProcessException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    /**
     * Every sub-process error is typed "subProcess" and carries the sub-process solution text. A
     * cause is always required, since this class has no constructor without one.
     */
    public WFSubProcessException(Throwable e, ErrorCode errorCode, Object... params) {
        super(e, errorCode, params);
        this.type = "subProcess";
        this.solution = Solution.SUB_PROCESS.getDesc();
    }
}
