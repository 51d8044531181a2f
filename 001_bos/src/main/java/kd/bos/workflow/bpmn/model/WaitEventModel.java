package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A business event a node waits for, with the parameters the event brings.
 */
public class WaitEventModel {

    /**
     * The list starts empty. The setter keeps whatever list is passed, null included, without
     * copying it.
     */
    protected List<EventParam> params = new ArrayList<>();

    public List<EventParam> getParams() {
        return params;
    }

    public void setParams(List<EventParam> params) {
        this.params = params;
    }
}
