// Stand-in for the host platform's base runtime exception: an error code whose message template is
// filled with the given arguments.
package kd.bos.exception;

import java.util.IllegalFormatException;

/**
 * Message is the code's template filled by String.format, or the bare template when no arguments
 * or formatting fails.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final transient Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        String template = errorCode.getMessage();
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        try {
            return String.format(template, args);
        } catch (IllegalFormatException e) {
            return template;
        }
    }
}
