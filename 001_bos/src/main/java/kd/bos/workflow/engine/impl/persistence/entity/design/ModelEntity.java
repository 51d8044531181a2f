package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A process model ("wf_model"): its identity, the bill it is for, and the resource that holds its
 * graph.
 */
public interface ModelEntity extends Entity {

    String getKey();

    void setKey(String key);

    /**
     * The name in every language.
     */
    ILocaleString getName();

    /**
     * The name in the current language.
     */
    void setName(String name);

    /**
     * Replaces the whole value, in every language at once.
     */
    void setName(ILocaleString name);

    /**
     * The description in every language.
     */
    ILocaleString getDescription();

    /**
     * The description in the current language.
     */
    void setDescription(String description);

    /**
     * Replaces the whole value, in every language at once.
     */
    void setDescription(ILocaleString description);

    /**
     * The kind of model, a {@link ModelType} name.
     */
    String getType();

    void setType(String type);

    String getBusinessId();

    void setBusinessId(String businessId);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    void setEntraBill(String entraBill);

    void setEntraBillId(String entraBillId);

    void setApplicationId(String applicationId);

    String getOperation();

    void setOperation(String operation);

    /**
     * The id of the model's category.
     */
    Long getCategory_2();

    void setCategory(Long category);

    /**
     * The id of the resource that holds the model's graph JSON.
     */
    Long getBPMNXMLID();

    /**
     * Also what getResourceId returns, since both use one field.
     */
    void setBPMNXMLID(Long bpmnxmlId);

    /**
     * The id of the resource that holds the model's graph JSON.
     */
    Long getResourceId();

    /**
     * The version is kept as text.
     */
    void setVersion(String version);

    void setDeploymentId(Long deploymentId);

    void setPublish(boolean publish);
}
