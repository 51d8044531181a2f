package kd.bos.workflow.bpmn.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A process model: its type, its main process and where each element is drawn.
 */
public class BpmnModel {

    protected String type;
    protected Process mainProcess;
    protected Map<String, GraphicInfo> locationMap = new LinkedHashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Process getMainProcess() {
        return mainProcess;
    }

    public void setMainProcess(Process mainProcess) {
        this.mainProcess = mainProcess;
    }

    /**
     * Where each element is drawn, by element id.
     */
    public Map<String, GraphicInfo> getLocationMap() {
        return locationMap;
    }

    public GraphicInfo getGraphicInfo(String elementId) {
        return locationMap.get(elementId);
    }

    public void addGraphicInfo(String elementId, GraphicInfo graphicInfo) {
        locationMap.put(elementId, graphicInfo);
    }
}
