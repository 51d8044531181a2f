package kd.bos.workflow.component;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * A control that opens chats of the cloud messenger (Yunzhijia) with users, by their open ids; the
 * client does it through its "callYZJApi" command. Controls built on it take parameters from the
 * form that holds them.
 */
public class YzjChat extends Control {

    private Map<String, Object> parameters;
    /**
     * Filled only by setYzjParameter and merged into the arguments of every call.
     */
    private final Map<String, Object> yzjParameter = new HashMap<>();

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * Opens a group chat of the name with the users.
     */
    public void openChat(String[] openIds, String groupName) {
        Map<String, Object> args = new HashMap<>();
        args.put("openIds", openIds);
        args.put("groupName", groupName);
        callApi("createGroup", args);
    }

    /**
     * Opens the chat with the users on the phone; the parameters come from the client.
     */
    public void openPhoneChat(String[] openIds, Map<?, ?> params) {
        Map<String, Object> args = new HashMap<>();
        args.put("openIds", openIds);
        // params must not be null. Only "groupName" is read from it.
        args.put("groupName", params.get("groupName"));
        callApi("createGroup", args);
    }

    private void callApi(String method, Map<String, Object> args) {
        Map<String, Object> call = new HashMap<>();
        call.put("method", method);
        // The context keys are put last and would win over an argument of the same name. The
        // current keys do not overlap.
        args.putAll(yzjParameter);
        call.put("args", args);
        // Needs the control bound to a view. The call goes as one map holding "method" and "args".
        getView().executeClientCommand("callYZJApi", new Object[] { call });
    }

    /**
     * What the chats opened here are about: the bill, the task or process instance (its id) and
     * the application that opens them; they go along with every call.
     */
    public void setYzjParameter(String businessKey, String id, String appSource) {
        // A later call replaces all three values. Nulls are kept as given.
        yzjParameter.put("businessKey", businessKey);
        yzjParameter.put("id", id);
        yzjParameter.put("appSource", appSource);
    }
}
