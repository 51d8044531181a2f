package kd.bos.workflow.engine.impl.persistence;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A dynamic resource: localized content of a type.
 */
public interface IDynamicResourceItem {

    ILocaleString getContent();

    /**
     * The kind of resource the localized content is for.
     */
    String getType();
}
