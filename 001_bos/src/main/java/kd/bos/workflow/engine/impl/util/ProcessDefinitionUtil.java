package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * The models of process definitions.
 */
public class ProcessDefinitionUtil {

    private ProcessDefinitionUtil() {
    }

    /**
     * The model of a graph JSON.
     */
    public static BpmnModel getBpmnModel(String graphJson) {
        return GraphCodecUtils.convertJSONToBpmnModel(JSON.parseObject(graphJson, Feature.OrderedField));
    }

    /**
     * The process of the deployed definition, read from its graph resource once and then kept in
     * the engine's process definition cache; null when the definition or its graph is missing. A
     * process instance changed on the fly would have a model of its own; none is kept here, so
     * every instance runs on its definition's model.
     */
    public static Process getProcess(Long processDefinitionId, Long processInstanceId) {
        ProcessEngineConfigurationImpl config = Context.getProcessEngineConfiguration();
        Process process = config.getProcessDefinitionCache().get(processDefinitionId);
        if (process == null && processDefinitionId != null) {
            ProcessDefinitionEntity definition = config.getProcessDefinitionEntityManager().findById(processDefinitionId);
            ResourceEntity resource = definition == null || definition.getResourceId() == null ? null
                    : config.getResourceEntityManager().findById(definition.getResourceId());
            if (resource != null && resource.getData() != null) {
                process = getBpmnModel(resource.getData()).getMainProcess();
                config.getProcessDefinitionCache().put(processDefinitionId, process);
            }
        }
        return process;
    }

    /**
     * The model of the definition's process; the scheme, like a process instance, has no model of
     * its own here.
     */
    public static BpmnModel getBpmnModel(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        return getBpmnModel(processDefinitionId, processInstanceId);
    }

    /**
     * A model of the definition's process.
     */
    public static BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        BpmnModel model = new BpmnModel();
        model.setMainProcess(getProcess(processDefinitionId, processInstanceId));
        return model;
    }

    /**
     * The element of the process, or null.
     */
    public static FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String elementId) {
        Process process = getProcess(processDefinitionId, processInstanceId);
        return process == null ? null : process.getFlowElement(elementId);
    }
}
