package kd.bos.workflow.engine;
import kd.bos.workflow.bpmn.model.BpmnModel;
import java.util.Set;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * The engine's Management service.
 */
public interface ManagementService {

    /**
     * The process definitions whose batch setting data is to be initialized: while an
     * initialization is ongoing, those that have none yet; otherwise all.
     */
    List<Long> findToBeInitializedProcDefIds(boolean ongoing);

    /**
     * Initializes the batch setting data of the process definition from the graphs of its schemes;
     * the language is that of the messages.
     */
    void initProcessInfoByProcDefId(Long procDefId, String language);

    /**
     * Moves the process instance from the source node to the target node.
     */
    void jumpToNode(long processInstanceId, String destNodeId, String srcNodeId);

    /**
     * Ends the running process instance as abandoned by an administrator, for the cause.
     */
    void abandonProcessInstance(Long processInstanceId, ILocaleString cause);

    /**
     * Moves the process instance from the source node to the target node for the reason; a
     * suspended instance is activated first when asked to, else it does not move.
     */
    void jumpToNode(long processInstanceId, String destNodeId, boolean activateSuspended, String srcNodeId,
            ILocaleString reason);

    /**
     * The pages of the model type ("BillFormModel") built on the bill's entity, each as its form
     * ("id") and name ("name").
     */
    List<Map<String, Object>> getBillPageByType(String entityId, String modelType);

    /**
     * The model of the process scheme.
     */
    BpmnModel getDynamicConfigSchemeBpmnModel(Long schemeId);

    /**
     * Forgets the cached model of the scheme's process definition.
     */
    void removeBPMNModelCacheByScheme(Long schemeId);

    /**
     * Forgets the cached model of the process instance's definition.
     */
    void removeBPMNModelCacheByProcessInstance(Long processInstanceId);

    /**
     * Gives each process instance of the definitions whose scheme is not one of its definition's
     * the definition's default scheme.
     */
    void fixProcInstSchemeIdByProcDefId(Set<Long> procDefIds);
}
