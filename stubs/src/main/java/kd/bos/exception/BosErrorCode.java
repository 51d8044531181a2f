// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "%s");

    private BosErrorCode() {
    }
}
