package kd.bos.workflow.bizflow.graph.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * The bill relation graph as drawn: its model, a tip for the viewer and, per stacked card, the
 * business keys it stands for.
 */
public class BillRelationGraphData {

    private BpmnModel bpmnModel;
    private String tip;
    /**
     * Starts empty and has no setter; it is filled through the getter, one entry per stacked card.
     */
    private final Map<String, List<String>> businessKeysMap = new HashMap<>();

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    public void setBpmnModel(BpmnModel bpmnModel) {
        this.bpmnModel = bpmnModel;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public Map<String, List<String>> getBusinessKeysMap() {
        return businessKeysMap;
    }
}
