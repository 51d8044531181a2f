/*
 * Read-only history of one process variable: name, type name, value, owning process instance and
 * task, and dates.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

/**
 * 历史流程变量。<br/>
 * 仅用于查询。
 */
public interface HistoricVariableInstance extends HistoricData {

    @Override
    Long getId();

    String getVariableName();

    String getVariableTypeName();

    Object getValue();

    Long getProcessInstanceId();

    Long getTaskId();

    Date getCreateDate();

    Date getModifyDate();
}
