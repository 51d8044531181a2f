package kd.bos.workflow.exception;

/**
 * Error codes of the workflow engine.
 */
public class WFErrorCode {

    private WFErrorCode() {
    }

    /**
     * Text shown to the administrator; the texts are kept in the default language, which is the
     * administrator's.
     */
    public static String getAdminLangError(String error) {
        return error;
    }
}
