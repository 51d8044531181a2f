package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A configuration scheme of a process definition ("wf_dynamicconfigscheme"): the definition's
 * default scheme holds the whole graph JSON in its resource; any other scheme holds a patch of its
 * parent scheme's graph.
 */
public interface DynamicConfigSchemeEntity extends Entity {

    String getNumber();

    String getName();

    /**
     * "enable" or "disable".
     */
    String getState();

    /**
     * Whether this is the definition's default scheme.
     */
    boolean isAcquiescence();

    /**
     * The definition the scheme belongs to.
     */
    Long getProcDefId();

    void setProcDefId(Long procDefId);

    /**
     * The scheme whose graph this scheme's patch applies to.
     */
    Long getParentSchemeId();

    void setParentSchemeId(Long parentSchemeId);

    /**
     * The id of the resource that holds the scheme's graph JSON or patch.
     */
    Long getJsonResourceId();

    /**
     * Rewrites only the link; the resource it points to is left unchanged.
     */
    void setJsonResourceId(Long jsonResourceId);
}
