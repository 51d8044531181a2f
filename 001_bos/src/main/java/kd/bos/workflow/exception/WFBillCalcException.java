package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * Raised when the target bills of a business flow step cannot be found or made.
 */
public class WFBillCalcException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFBillCalcException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
        // Set after super, so both constructors report "billCalc" whatever the error code.
        this.type = "billCalc";
    }

    public WFBillCalcException(Throwable e, ErrorCode errorCode, Object... params) {
        super(e, errorCode, params);
        this.type = "billCalc";
    }
}
