/*
 * Read-only view of one recorded activity in process history: its process, execution, task and
 * called-instance ids, assignee, timing, skip and delete reasons, and step, level, cycle, join
 * flag and fork path values.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 活动历史实例。<br/>
 * 仅用于查询。
 */
public interface HistoricActivityInstance extends HistoricData {

    @Override
    Long getId();

    String getActivityId();

    ILocaleString getActivityName();

    String getActivityType();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getExecutionId();

    Long getTaskId();

    Long getCalledProcessInstanceId();

    Long getAssigneeId();

    Date getEndTime();

    /**
     * The recorded duration; getRealDurationInMillis is a separate, actual elapsed time.
     */
    Long getDurationInMillis();

    /**
     * 活动历史实例真正的耗时时间
     */
    Long getRealDurationInMillis();

    String getDeleteReason();

    Long getSourceElementId();

    Long getTargetElementId();

    Long getParentTaskId();

    ILocaleString getAssignee();

    String getExecutionType();

    ILocaleString getSkipReason();

    int getStep();

    String getCycle();

    int getLevel();

    String getJoinFlag();

    String getForkPath();
}
