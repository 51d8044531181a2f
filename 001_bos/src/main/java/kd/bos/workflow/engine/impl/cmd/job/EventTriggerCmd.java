/*
 * Fires a named event. The constructors flatten context from a job, execution, historic instance
 * or delegate execution, plus extra entries, into a JSON string. execute checks that the event
 * exists, creates and inserts one event-dispatch job, and sends it over MQ only when the command
 * context closes. Extra map entries are added after the entity fields, so they override keys such
 * as businKey.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @Title 事件触发 Cmd
 */
public class EventTriggerCmd extends GetEventTriggerCmd {

    public EventTriggerCmd(String eventNumber, String json) {
        // Passes the event number and raw JSON straight to the superclass.
        super(eventNumber, json);
    }

    public EventTriggerCmd(String eventNumber, Map<String, Object> map) {
        this.eventNumber = eventNumber;
        // With a null or empty map, json stays unset and execute returns null.
        if (map != null && !map.isEmpty()){
            this.json = SerializationUtils.toJsonString(map);
        }
    }

    public EventTriggerCmd(String eventNumber, AbstractJobEntity executionEntity, Map<String, Object> map){
        // Job entities also contribute currentNodeId and exceptionMessage; the other entity
        // constructors add billNo instead.
        Map<String, Object> jsonMap = new HashMap<>(8);
        if (executionEntity != null){
            jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
            jsonMap.put("enNumber", executionEntity.getEntityNumber());
            jsonMap.put("businKey", executionEntity.getBusinessKey());
            jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
            jsonMap.put("currentNodeId", executionEntity.getElementId());
            jsonMap.put("exceptionMessage", executionEntity.getExceptionMessage());
        }
        if (map != null && !map.isEmpty()){
            // Caller entries win on key clashes: a map with businKey "X" replaces the entity's
            // business key.
            jsonMap.putAll(map);
        }
        this.eventNumber = eventNumber;
        // With a null entity and an empty map, json stays unset and no job is created later.
        if (!jsonMap.isEmpty())
            this.json = SerializationUtils.toJsonString(jsonMap);
    }

    public EventTriggerCmd(String eventNumber, ExecutionEntity executionEntity, Map<String, Object> map){
        // Same layout as above but with billNo, taken from the runtime execution.
        Map<String, Object> jsonMap = new HashMap<>(8);
        if (executionEntity != null){
            jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
            jsonMap.put("enNumber", executionEntity.getEntityNumber());
            jsonMap.put("businKey", executionEntity.getBusinessKey());
            jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
            jsonMap.put("billNo", executionEntity.getBillNo());
        }
        if (map != null && !map.isEmpty()){
            jsonMap.putAll(map);
        }
        this.eventNumber = eventNumber;
        if (!jsonMap.isEmpty())
            this.json = SerializationUtils.toJsonString(jsonMap);
    }

    public EventTriggerCmd(String eventNumber, HistoricProcessInstanceEntity executionEntity, Map<String, Object> map){
        Map<String, Object> jsonMap = new HashMap<>(8);
        if (executionEntity != null){
            jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
            // The historic entity exposes the entity number through getEntitynumber.
            jsonMap.put("enNumber", executionEntity.getEntitynumber());
            jsonMap.put("businKey", executionEntity.getBusinessKey());
            jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
            jsonMap.put("billNo", executionEntity.getBillNo());
        }
        if (map != null && !map.isEmpty()){
            jsonMap.putAll(map);
        }
        this.eventNumber = eventNumber;
        if (!jsonMap.isEmpty())
            this.json = SerializationUtils.toJsonString(jsonMap);
    }

    public EventTriggerCmd(String eventNumber, DelegateExecution executionEntity, Map<String, Object> map){
        // A delegate execution supplies only four keys and no billNo.
        Map<String, Object> jsonMap = new HashMap<>(8);
        if (executionEntity != null){
            jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
            jsonMap.put("businKey", executionEntity.getBusinessKey());
            jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
            jsonMap.put("enNumber", executionEntity.getEntityNumber());
        }
        if (map != null && !map.isEmpty()){
            jsonMap.putAll(map);
        }
        this.eventNumber = eventNumber;
        if (!jsonMap.isEmpty())
            this.json = SerializationUtils.toJsonString(jsonMap);
    }

    @Override
    public EvtJobEntity execute(CommandContext commandContext) {
        // A null result from existEvent, or empty json, ends the command with null and no job.
        Map<String,String> eventParams = this.existEvent(this.eventNumber);
        if (eventParams == null || WfUtils.isEmpty(json)){
            return null;
        }
        // 异步执行job管理类
        EvtJobManager jobManager = commandContext.getEvtJobManager();
        // 执行的job列表
        List<EvtJobEntity> jobs = new ArrayList<>();
        // 事件分发参数
        Map<String, Object> params = new HashMap<>();
        // The event's id and fixed type "jsonEvent" tell the dispatcher how to read the json
        // payload.
        params.put("eventParamsId", eventParams.get("id"));
        params.put("eventType", "jsonEvent");
        params.put("eventNumber", eventNumber);
        params.put("json", json);
        // 创建异步执行job
        EvtJobEntity job = jobManager.createEventDispatchJob(params, null);
        // The list holds only this one job; the close listener captures it.
        jobs.add(job);
        // 在commandContext下插入异步job实体
        commandContext.getEvtJobEntityManager().insert(job);
        // 在当前command结束后发送消息
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("EventTriggerCmd") {
            @Override
            public void closed(CommandContext commandContext) {
                JobUtil.sendMqDirect(jobs);
            }
        });
        // The job is returned before its message is sent.
        return job;
    }
}
