package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

/**
 * The workflow service as the platform calls it.
 */
public interface IWorkflowService {

    /**
     * The enabled process definitions of the bill's entity.
     */
    List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber);

    Map<String, Object> getProcDefById(Long procDefId);

    /**
     * Enabling and disabling go by definition id, one definition per call.
     */
    void enableProcess(Long procDefId);

    void disableProcess(Long procDefId);

    Map<String, Object> getProcSchemeBySchemeId(Long schemeId);

    /**
     * As getProcSchemeBySchemeId, looking the scheme up by its number.
     */
    Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber);

    /**
     * The nodes of the process definition's graph, each with the nodes that follow it.
     */
    List<WFFlowElement> getProcElementsByProcDefId(Long procDefId);

    /**
     * The nodes of the scheme's graph, each with the nodes that follow it.
     */
    List<WFFlowElement> getProcElementsBySchemeId(Long schemeId);

    /**
     * As getProcElementsBySchemeId, looking the scheme up by its number.
     */
    List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber);

    /**
     * The definition of the number and version; the newest one when no version is given.
     */
    Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version);

    /**
     * The schemes of the definition of the id.
     */
    List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId);

    /**
     * The values of the process instance's variables of the keys.
     */
    Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys);

    /**
     * The process categories, as rows of a tree.
     */
    Object getProcessCategoryData();

    /**
     * The resources of the models and definitions of the category, whose texts are translated.
     */
    List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId);

    /**
     * Starts the processes bound to the bills' entity and the operation, with the variables.
     */
    void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> params);
}
