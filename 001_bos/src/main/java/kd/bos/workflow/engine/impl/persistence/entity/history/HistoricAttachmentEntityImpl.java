/*
 * Holds an attachment's name and the id of the stored attachment in two plain fields rather than a
 * DynamicObject, so both stay null until they are set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;

public class HistoricAttachmentEntityImpl implements HistoricAttachmentEntity {

    private ILocaleString name;
    private Long urlId;

    @Override
    public ILocaleString getName() {
        return name;
    }

    @Override
    public void setName(ILocaleString name) {
        this.name = name;
    }

    @Override
    public Long getUrlId() {
        return urlId;
    }

    @Override
    public void setUrlId(Long urlId) {
        this.urlId = urlId;
    }
}
