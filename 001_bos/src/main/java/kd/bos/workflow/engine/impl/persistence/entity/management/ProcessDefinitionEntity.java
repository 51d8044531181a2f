package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A deployed version of a process ("wf_processdefinition"): its key, version, the bill and operation
 * that start it, its model and the resource of its graph, and whether it is enabled.
 */
public interface ProcessDefinitionEntity extends Entity {

    /**
     * All versions of one process share this key.
     */
    String getKey();

    String getName();

    String getType();

    /**
     * The version is a String, so ordering by it is textual unless it is parsed; "10" sorts before
     * "9".
     */
    String getVersion();

    void setVersion(String version);

    /**
     * "newest" for the latest version of its key.
     */
    String getVersionState();

    void setVersionState(String versionState);

    /**
     * "enable" or "disable".
     */
    String getEnable();

    void setEnable(String enable);

    /**
     * Only the id is kept; the model is not loaded here.
     */
    Long getModelId();

    void setModelId(Long modelId);

    /**
     * The id of the resource that holds the definition's graph JSON.
     */
    Long getResourceId();

    void setResourceId(Long resourceId);
}
