package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A stored text of a model or scheme ("wf_resource"), e.g. a graph JSON: its data, and the data in
 * each language it was translated to.
 */
public interface ResourceEntity extends Entity {

    String getName();

    void setName(String name);

    /**
     * The text itself; getContent holds its translations.
     */
    String getData();

    void setData(String data);

    /**
     * The data by language; null when it was never translated.
     */
    ILocaleString getContent();

    /**
     * Replaces the translations as a whole.
     */
    void setContent(ILocaleString content);
}
