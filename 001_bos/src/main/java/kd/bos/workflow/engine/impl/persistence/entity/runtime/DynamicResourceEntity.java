/*
 * Declares the accessors of a stored, localized resource item bound to a process definition,
 * process instance, activity and activity instance; its content and type getters are those
 * required by IDynamicResourceItem.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface DynamicResourceEntity extends Entity, IDynamicResourceItem {

    String getName_2();

    void setName(String name);

    Long getProcessDefineId();

    void setProcessDefineId(Long processDefineId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getActivityId();

    void setActivityId(String activityId);

    Long getActivityInstanceId();

    void setActivityInstanceId(Long activityInstanceId);

    @Override
    ILocaleString getContent();

    void setContent(ILocaleString content);

    @Override
    String getType();

    void setType(String type);

}
