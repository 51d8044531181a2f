package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;

/**
 * Told to an approval page's plugins once the page has loaded a task the user coordinates: how
 * the user may handle it and the task's node.
 */
public class AfterCreatNewDataForCoordinateCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor; the getters return these very objects, not copies.
     */
    private final AgentTaskHandleContext context;
    private final FlowElement flowElement;

    public AfterCreatNewDataForCoordinateCustomEvent(Object source, String key, String eventName, String eventArgs,
            AgentTaskHandleContext context, FlowElement flowElement) {
        super(source, key, eventName, eventArgs);
        this.context = context;
        this.flowElement = flowElement;
    }

    public AgentTaskHandleContext getContext() {
        return context;
    }

    /**
     * The node passed in, unchanged.
     */
    public FlowElement getFlowElement() {
        return flowElement;
    }
}
