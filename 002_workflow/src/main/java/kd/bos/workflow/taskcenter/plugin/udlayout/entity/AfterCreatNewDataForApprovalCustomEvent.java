package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Told to an approval page's plugins once the page has loaded the task to handle: how the user
 * may handle it, the node's decisions and the node.
 */
public class AfterCreatNewDataForApprovalCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor; the getters return these very objects, not copies.
     */
    private final AgentTaskHandleContext context;
    private final List<DecisionOption> decisionOptions;
    private final FlowElement flowElement;

    public AfterCreatNewDataForApprovalCustomEvent(Object source, String key, String eventName, String eventArgs,
            AgentTaskHandleContext context, List<DecisionOption> decisionOptions, FlowElement flowElement) {
        super(source, key, eventName, eventArgs);
        this.context = context;
        this.decisionOptions = decisionOptions;
        this.flowElement = flowElement;
    }

    public AgentTaskHandleContext getContext() {
        return context;
    }

    /**
     * This is the list that was passed in, so a plugin's changes to it show in the caller's list.
     */
    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public FlowElement getFlowElement() {
        return flowElement;
    }
}
