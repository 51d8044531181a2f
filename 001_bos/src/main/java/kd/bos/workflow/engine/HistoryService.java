package kd.bos.workflow.engine;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * The engine's History service.
 */
public interface HistoryService {

    /**
     * The history of the elements of the activity type passed for the bills.
     */
    List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys,
            String activityType, String selectFields, String orderBy);

    /**
     * The history of the elements of the activity type passed in the process instances.
     */
    List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> processInstanceIds,
            String activityType, String selectFields, String orderBy);

    /**
     * The history of the activities of the process instance, oldest first.
     */
    List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId);

    /**
     * The history of the process instance, or null.
     */
    HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId);
}
