package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.DecisionOption;

/**
 * Told to an approval page's plugins when the user chooses a decision: the decision, and the
 * panel of the page where a plugin may show what goes with it.
 */
public class ApprovalDecisionCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Both are fixed when the event is made. A plugin reads them but cannot replace them.
     */
    private final DecisionOption decisionOption;
    private final String panelKey;

    public ApprovalDecisionCustomEvent(Object source, String key, String eventName, String eventArgs,
            DecisionOption decisionOption, String panelKey) {
        super(source, key, eventName, eventArgs);
        this.decisionOption = decisionOption;
        this.panelKey = panelKey;
    }

    public DecisionOption getDecisionOption() {
        return decisionOption;
    }

    public String getPanelKey() {
        return panelKey;
    }
}
