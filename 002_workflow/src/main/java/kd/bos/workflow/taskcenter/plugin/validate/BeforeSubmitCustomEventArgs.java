package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Told to an approval page's plugins before a task is submitted: the nodes the decision leads to,
 * the node's business key and the variables submitted. A plugin may cancel the submit, ask for
 * the confirmation tips, name handlers of dynamic nodes and add process variables.
 */
public class BeforeSubmitCustomEventArgs extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * The nodes, key and variables are stored as given. A plugin that changes the list or the map
     * through the getters changes the page's own objects.
     */
    private final List<NextUserTaskNode> nextUserTaskNodes;
    private final String bizIdentifyKey;
    private final Map<String, Object> variables;
    /**
     * Both are false on a new event. They change only when a plugin sets them.
     */
    private boolean cancel;
    private boolean showConfirmTips;
    /**
     * Created empty here and never null, so a plugin can put into them at once. A later put for
     * the same key replaces the earlier one.
     */
    private final Map<String, Object> dynNodeInfo = new HashMap<>();
    private final Map<String, Object> customVariables = new HashMap<>();

    public BeforeSubmitCustomEventArgs(Object source, String key, String eventName, String eventArgs,
            List<NextUserTaskNode> nextUserTaskNodes, String bizIdentifyKey, Map<String, Object> variables) {
        super(source, key, eventName, eventArgs);
        this.nextUserTaskNodes = nextUserTaskNodes;
        this.bizIdentifyKey = bizIdentifyKey;
        this.variables = variables;
    }

    public List<NextUserTaskNode> getNextUserTaskNodes() {
        return nextUserTaskNodes;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Whether the page asks the user to confirm the submit.
     */
    public boolean isShowConfirmTips() {
        return showConfirmTips;
    }

    public void setShowConfirmTips(boolean showConfirmTips) {
        this.showConfirmTips = showConfirmTips;
    }

    /**
     * The handlers plugins name for dynamic nodes, by node.
     */
    public Map<String, Object> getDynNodeInfo() {
        return dynNodeInfo;
    }

    /**
     * The process variables plugins add, by name.
     */
    public Map<String, Object> getCustomVariables() {
        return customVariables;
    }
}
