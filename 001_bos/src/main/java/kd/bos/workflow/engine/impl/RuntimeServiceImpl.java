package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;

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
        ExecutionEntity execution = commandExecutor
                .execute(commandContext -> commandContext.getExecutionEntityManager().findById(processInstanceId));
        return execution != null && processInstanceId.equals(execution.getProcessInstanceId()) ? execution : null;
    }

    @Override
    public List<RuntimeParseLogEntity> findAddressParseLog(String entityNumber, String billNoOrBusinessKey) {
        List<RuntimeParseLogEntity> ret = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load("wf_runtimeparselog", null,
                new QFilter[] { new QFilter("entitynumber", "=", entityNumber),
                    new QFilter("billno", "=", billNoOrBusinessKey) }, "createdate")) {
            ret.add(new RuntimeParseLogEntityImpl(obj));
        }
        return ret;
    }
}
