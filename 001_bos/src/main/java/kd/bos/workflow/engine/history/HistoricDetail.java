/*
 * Query-side history detail entry linking process instance, activity instance, execution and task
 * by string ids, with a creation time.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

public interface HistoricDetail extends HistoricData {

    /**
     * 唯一标识
     */
    String getId_2();

    /**
     * 所属流程实例id
     */
    String getProcessInstanceId();

    /**
     * 活动历史实例id
     */
    String getActivityInstanceId();

    /**
     * 历史执行实例id—跟任务实例id(多代理人节点)
     */
    String getExecutionId();

    /**
     * 历史任务实例id
     */
    String getTaskId();

    /**
     * 创建时间
     */
    Date getTime();
}
