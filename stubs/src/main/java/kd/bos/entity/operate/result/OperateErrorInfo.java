// Stand-in for the host platform's error of an operation about one bill: its error code, title,
// message and the bill's primary key.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private String errorCode;
    private String title;
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String title, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    private ErrorLevel level = ErrorLevel.Error;

    /** How grave the error is. */
    public ErrorLevel getLevel() {
        return level;
    }
}
