package kd.bos.workflow.engine.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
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
}
