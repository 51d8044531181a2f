package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricActivityInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history of one stay of a process at an activity (entity "wf_hiactinst").
 */
public interface HistoricActivityInstanceEntity extends HistoricActivityInstance, Entity {

    /**
     * The entity number and business key stored with the activity.
     */
    String getEntityNumber();

    String getBusinessKey();

    void setEndTime(Date endTime);

    /**
     * How the activity was left: "cancel", "skip", ...
     */
    void setExecutionType(String executionType);

    /**
     * The reason shown for a skipped activity, per language.
     */
    void setSkipReason(ILocaleString skipReason);
}
