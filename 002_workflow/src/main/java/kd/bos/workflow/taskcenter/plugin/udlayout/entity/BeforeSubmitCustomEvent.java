package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Told to an approval page's plugins before the decision is submitted: the variables to submit,
 * the scene, the decision, the node and how the user handles the task. A plugin may change the
 * variables, or cancel the submit with a text that tells why.
 */
public class BeforeSubmitCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Not final: a plugin may swap the whole map by setVariables, or change entries of the passed
     * map in place.
     */
    private Map<String, Object> variables;
    /**
     * The scene, decision, node and context are fixed at construction.
     */
    private final String scene;
    private final DecisionOption decisionOption;
    private final FlowElement flowElement;
    private final AgentTaskHandleContext context;
    /**
     * False until a plugin sets it; verifyInformation then tells the user why.
     */
    private boolean cancel;
    private String verifyInformation;
    /**
     * Both start unset: false and null.
     */
    private boolean showConfirmTips;
    private String confirmTips;

    public BeforeSubmitCustomEvent(Object source, String key, String eventName, String eventArgs,
            Map<String, Object> variables, String scene, DecisionOption decisionOption, FlowElement flowElement,
            AgentTaskHandleContext context) {
        super(source, key, eventName, eventArgs);
        this.variables = variables;
        this.scene = scene;
        this.decisionOption = decisionOption;
        this.flowElement = flowElement;
        this.context = context;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Replaces the map that getVariables returns from then on.
     */
    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String getScene() {
        return scene;
    }

    public DecisionOption getDecisionOption() {
        return decisionOption;
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }

    public AgentTaskHandleContext getContext() {
        return context;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Why a plugin cancelled the submit, shown to the user.
     */
    public String getVerifyInformation() {
        return verifyInformation;
    }

    public void setVerifyInformation(String verifyInformation) {
        this.verifyInformation = verifyInformation;
    }

    /**
     * Whether the page asks the user to confirm the submit with the confirm tips.
     */
    public boolean isShowConfirmTips() {
        return showConfirmTips;
    }

    public String getConfirmTips() {
        return confirmTips;
    }
}
