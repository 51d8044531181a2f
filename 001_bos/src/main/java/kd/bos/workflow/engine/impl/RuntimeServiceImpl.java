package kd.bos.workflow.engine.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

public class RuntimeServiceImpl extends ServiceImpl implements RuntimeService {

    @Override
    public Long getProcInstIdByBusKey(String businessKey) {
        DynamicObject[] instances = BusinessDataServiceHelper.load("wf_hiprocinst", "id,createdate",
                new QFilter[] { new QFilter("businesskey", "=", businessKey),
                    new QFilter("superprocessinstanceid", "is null", null).or("superprocessinstanceid", "=", 0L) },
                "createdate desc");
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
        return commandExecutor.execute(
                commandContext -> commandContext.getExecutionEntityManager().findById(processInstanceId));
    }

    /**
     * The applicant is the user who started the process.
     */
    @Override
    public Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst", "startuserid",
                new QFilter[] { new QFilter("id", "=", processInstanceId) });
        if (instance != null) {
            Long applierId = instance.getLong("startuserid");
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
        return OperationServiceHelper.executeOperate(operation, task.getEntityNumber(),
                new Object[] { task.getBusinessKey() }, OperateOption.create());
    }
}
