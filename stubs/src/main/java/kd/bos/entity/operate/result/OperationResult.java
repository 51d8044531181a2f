// Stand-in for the host platform's result of an operation: whether it succeeded, its message, the
// primary keys it succeeded on and the errors of the bills it failed on.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {

    private boolean success;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The bills' errors, kept as their own type so the result reads back from its JSON form. */
    public List<OperateErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errorInfos);
    }

    private InteractionContext interactionContext;
    private String clearText;

    /** What the operation asks the user, if it asks. */
    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    /** The clear text of the bills the operation signs. */
    public void setClearText(String clearText) {
        this.clearText = clearText;
    }
}
