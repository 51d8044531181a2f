package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A process of a model: its number and its elements by id.
 */
public class Process extends BaseElement {

    protected String number;
    protected Map<String, FlowElement> flowElements = new LinkedHashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void addFlowElement(FlowElement element) {
        flowElements.put(element.getId(), element);
    }

    public void removeFlowElement(String elementId) {
        flowElements.remove(elementId);
    }

    /**
     * The elements of the type, in the order they were added.
     */
    public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type) {
        List<T> ret = new ArrayList<>();
        for (FlowElement element : flowElements.values()) {
            if (type.isInstance(element)) {
                ret.add(type.cast(element));
            }
        }
        return ret;
    }
}
