/*
 * Answers runtime questions about process instances: which top-level instance a bill has, who
 * started it, which users took part at a node, and which parse logs and identity links exist. It
 * also suspends, activates and triggers processes, and it can run a bill operation on behalf of a
 * task. Engine state changes (suspend, activate, trigger) and entity-manager lookups go through
 * the inherited commandExecutor. The remaining queries, the dead-letter sweep and the job cache
 * check read and write the platform's tables directly through the service helpers.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.logging.LogFactory;
import kd.bos.logging.Log;
import java.util.Map;
import java.util.HashMap;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntityImpl;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

    private static final Log log = LogFactory.getLog(RuntimeServiceImpl.class);

    @Override
    public Long getProcInstIdByBusKey(String businessKey) {
        // Only top-level instances count: the parent id may be stored either as null or as 0, so
        // both are accepted.
        DynamicObject[] instances = BusinessDataServiceHelper.load("wf_hiprocinst", "id,createdate",
                new QFilter[] { new QFilter("businesskey", "=", businessKey),
                    new QFilter("superprocessinstanceid", "is null", null).or("superprocessinstanceid", "=", 0L) },
                "createdate desc");
        // Rows come newest first, so element 0 is the bill's latest top-level instance; a bill
        // with none gives null.
        return instances.length == 0 ? null : instances[0].getLong("id");
    }

    @Override
    public void suspendProcessInstanceById(Long processInstanceId, ILocaleString suspendReason) {
        commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId, suspendReason,
                SuspendType.MANUALSUSPEND.getCode()));
    }

    @Override
    public void activateProcessInstanceById(Long processInstanceId) {
        commandExecutor.execute(new ActivateProcessInstanceByProcessInstanceIdCmd(processInstanceId, true));
    }

    @Override
    public ExecutionEntity getProcessInstance(Long processInstanceId) {
        ExecutionEntity execution = commandExecutor
                .execute(commandContext -> commandContext.getExecutionEntityManager().findById(processInstanceId));
        // The id may belong to a child execution. Only an execution that is itself the process
        // instance, whose process instance id equals the given id, is returned.
        return execution != null && processInstanceId.equals(execution.getProcessInstanceId()) ? execution : null;
    }

    @Override
    public List<RuntimeParseLogEntity> findAddressParseLog(String entityNumber, String billNoOrBusinessKey) {
        List<RuntimeParseLogEntity> ret = new ArrayList<>();
        // Logs of the bill, oldest first. The second argument is matched against the bill number
        // column, whichever of the two values the caller passes.
        for (DynamicObject obj : BusinessDataServiceHelper.load("wf_runtimeparselog", null,
                new QFilter[] { new QFilter("entitynumber", "=", entityNumber),
                    new QFilter("billno", "=", billNoOrBusinessKey) }, "createdate")) {
            ret.add(new RuntimeParseLogEntityImpl(obj));
        }
        return ret;
    }

    /**
     * The participants of the node's latest task in the process instance. Working a node's users
     * out from its model is not part of this build, so a node the instance has not reached has
     * none.
     */
    @Override
    public List<Long> getParticipantByInstanceFirst(String taskId, String nodeId, String businessKey,
            String entityNumber, Long processDefinitionId, Long processInstanceId, String dataEntity) {
        List<Long> users = new ArrayList<>();
        // Without a process instance there is no task history to read, so the list is empty.
        if (processInstanceId == null) {
            return users;
        }
        // Rows are newest first, so tasks[0] is the node's latest task; earlier visits of the node
        // are ignored.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_hitaskinst", "id,createdate",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("taskdefinitionkey", "=", nodeId) }, "createdate desc");
        if (tasks.length == 0) {
            return users;
        }
        // Only links of type "participant" are read. Repeated users are kept once, in the order
        // the query returns them.
        for (DynamicObject link : QueryServiceHelper.query("wf_hiparticipant", "userid", new QFilter[] {
            new QFilter("taskid", "=", tasks[0].getLong("id")), new QFilter("type", "=", "participant") })) {
            Long userId = link.getLong("userid");
            if (!users.contains(userId)) {
                users.add(userId);
            }
        }
        return users;
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId) {
        return commandExecutor.execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId));
    }

    @Override
    public List<JobEntity> tryTriggerProcess(DynamicObject[] bills, String operation, String scene,
            Map<String, Object> variables) {
        // scene appears only in this debug line; it is not passed to the trigger command.
        log.debug(String.format("try to trigger processes of %s bills by %s (%s)", bills.length, operation, scene));
        return commandExecutor.execute(new TryTriggerProcessCmd(bills, operation, variables, false));
    }

    @Override
    public List<String> getEndRunningJobCache(String entityNumber) {
        List<String> ended = new ArrayList<>();
        // A cached business key counts as ended once no unfinished job with that key remains, so
        // the list holds the keys whose cached running state is stale.
        for (String businessKey : WfCacheHelper.getExecutingBusinesskeysByEntityNumber(entityNumber)) {
            if (!QueryServiceHelper.exists("wf_job", new QFilter[] { new QFilter("businesskey", "=", businessKey),
                    RuntimeUtil.unfinishedJobFilter() })) {
                ended.add(businessKey);
            }
        }
        return ended;
    }

    @Override
    public void scheduleHandleFailedJobs() {
        // Every dead-letter job is read, since no filter is given.
        for (DynamicObject dead : BusinessDataServiceHelper.load("wf_deadletterjob", null, null)) {
            DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst", "endtime",
                    new QFilter[] { new QFilter("id", "=", dead.get("processinstanceid")) });
            // Dead-letter jobs of instances still running, or of instances with no history, stay
            // where they are.
            if (instance == null || instance.get("endtime") == null) {
                continue;
            }
            DynamicObject failed = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
            // Only these six fields move over; the failed job keeps the dead-letter job's id.
            for (String key : new String[] { "id", "processinstanceid", "executionid", "businesskey", "jobtype",
                "exceptionmessage" }) {
                failed.set(key, dead.get(key));
            }
            // Saving comes before deleting, so if the save fails the dead-letter job is still
            // there for the next run.
            SaveServiceHelper.save(new DynamicObject[] { failed });
            DeleteServiceHelper.delete("wf_deadletterjob", new QFilter[] { new QFilter("id", "=", dead.get("id")) });
        }
    }

    /**
     * The applicant is the user who started the process.
     */
    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst", "starterid",
                new QFilter[] { new QFilter("id", "=", processInstanceId) });
        // An instance with no history gives an empty map rather than null.
        if (instance != null) {
            Long applierId = instance.getLong("starterid");
            info.put("applierId", applierId);
            info.put("applierName", WfUtils.getLocaleValue(WfUtils.findUserName(applierId)));
        }
        return info;
    }

    /**
     * The variables tell the page's situation; the operation runs on the stored bill.
     */
    @Override
    public OperationResult invokeBusinessOperation(Long taskId, String operation, Map<String, String> variables) {
        TaskInfo task = commandExecutor.execute(new FindTaskByIdAndTypeCmd(taskId, null, null));
        if (task == null) {
            throw new WFTaskException(WFErrorCode.taskNotExist());
        }
        OperateOption option = OperateOption.create();
        // Each variable becomes an option variable of the operation; a null map runs it with no
        // variables.
        if (variables != null) {
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                option.setVariableValue(variable.getKey(), variable.getValue());
            }
        }
        // The operation runs on exactly one bill, the task's business key, in the task's entity.
        return OperationServiceHelper.executeOperate(operation, task.getEntityNumber(),
                new Object[] { task.getBusinessKey() }, option);
    }
}
