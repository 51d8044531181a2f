// Stand-in for the host platform's confirm callback listener: the callback id a message box answers
// with, and optionally the class of the plugin to tell.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
