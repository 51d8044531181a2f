package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of a bill passing a step of a business flow (entity "wf_circulaterelation"): the bill
 * and the bill it came from, the process and step it took part in, and its status.
 */
public interface CirculateRelationEntity extends Entity {

    /**
     * The number of the entity the bill belongs to; with the business key it names one bill.
     */
    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getBillNo();

    void setBillNo(String billNo);

    /**
     * The business key of the bill this one came from; blank for a bill without a source.
     */
    String getSourceBillId();

    void setSourceBillId(String sourceBillId);

    /**
     * The number that traces one business through its bills and processes.
     */
    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    /**
     * The process instance, execution and activity instance the bill passed the step in.
     */
    Long getProcinstId();

    void setProcinstId(Long procinstId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getActInstId();

    void setActInstId(Long actInstId);

    /**
     * The id of the step in the process model.
     */
    String getActivityId();

    void setActivityId(String activityId);

    String getActivityType();

    void setActivityType(String activityType);

    /**
     * A value of BillCirculateRelationConstants: underway or complete.
     */
    String getStatus();

    void setStatus(String status);

    /**
     * Only written here; this record type offers no reader for it.
     */
    void setType(String type);

    /**
     * The business id of the process the bill flowed in.
     */
    String getProcIdentifier();

    void setProcIdentifier(String procIdentifier);

    /**
     * The business identifier of the step.
     */
    String getBizIdentifier();

    void setBizIdentifier(String bizIdentifier);
}
