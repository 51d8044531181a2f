package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An automatic node that calls a micro service; the service's output parameters are its execute
 * result.
 */
public class AutoMicroServiceTask extends AutoTask {

    /**
     * Starts as an empty list rather than null, but the setter may still replace it with null or a
     * shared list.
     */
    protected List<Parameter> outParams = new ArrayList<>();

    public List<Parameter> getOutParams() {
        return outParams;
    }

    public void setOutParams(List<Parameter> outParams) {
        this.outParams = outParams;
    }
}
