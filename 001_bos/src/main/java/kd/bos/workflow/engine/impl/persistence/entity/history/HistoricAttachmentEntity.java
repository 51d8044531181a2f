package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A file attached to a task's handling (a coordination reply or the process): its name and the id
 * of the stored attachment. Those of a coordination reply are kept as "wf_hiattachment" rows
 * ("urlid", "name") of the task ("taskid") and the user who replied ("userid").
 */
public interface HistoricAttachmentEntity {

    /**
     * The file name per language.
     */
    ILocaleString getName();

    void setName(ILocaleString name);

    /**
     * The id of the stored attachment, kept as "urlid".
     */
    Long getUrlId();

    void setUrlId(Long urlId);
}
