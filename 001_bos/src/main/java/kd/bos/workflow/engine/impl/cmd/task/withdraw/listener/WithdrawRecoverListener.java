/*
 * Undoes the side effects of a withdrawn task, but only when the withdraw context carries a
 * process instance. When a historic task is also present, onEvent restores the dynamic participant
 * on that task's execution and resets its manual audit points. It then writes back the
 * reject-to-fork-and-skip variable, clears composite-task links and resumes delegations for that
 * task id. For a deleteProcess withdraw it finally notifies the message channel listener, with the
 * instance marked as terminate for that call only.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.listener;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.listener.MessageChannelProcessListener;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawListener;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;

public class WithdrawRecoverListener implements IWithdrawListener {
    protected static Log logger = LogFactory.getLog(WithdrawRecoverListener.class);

    @Override
    public void onEvent(WithdrawContext withdrawContext, Object... args) {
        // Without a process instance there is nothing to restore, so the listener returns before
        // reading the command context.
        if (withdrawContext.getProcInst() == null) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        HistoricTaskInstanceEntity hiTask = withdrawContext.getHiTask();
        ExecutionEntity procInstance = withdrawContext.getProcInst();

        if (hiTask != null) {
            Long hiTaskId = hiTask.getId();
            String historicTaskActId = hiTask.getTaskDefinitionKey();
            // The dynamic participant is restored on the execution that ran the task, looked up by
            // its id, rather than on the process instance.
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(hiTask.getExecutionId());
            //恢复动态参与人
            recoverDynParticipant(historicTaskActId, commandContext, execution);
            //恢复审核点
            AuditPointInstanceEntityManager auditPointInstanceEntityManager = commandContext.getAuditPointInstanceEntityManager();
            List<AuditPointInstanceEntity> auditPointInstances = auditPointInstanceEntityManager.findAuditPointInstancesByTaskId(hiTaskId);
            if (CollectionUtil.isNotEmpty(auditPointInstances)) {
                for (AuditPointInstanceEntity auditPointInstance : auditPointInstances) {
                    // Audit points of type automaticchecks keep their result; every other type
                    // gets an empty failure reason and the UNCONFIRMED result, and is saved one by
                    // one.
                    if(!"automaticchecks".equals(auditPointInstance.getType())) {
                        auditPointInstance.setFailedReason(new LocaleString());
                        auditPointInstance.setCheckResult(AuditPointCheckResult.UNCONFIRMED.getNumber());
                        auditPointInstanceEntityManager.update(auditPointInstance);
                    }
                }
            }

            //还原驳回到分支内并跳过的流程变量
            QFilter varProcFilter = new QFilter("processInstanceId", "=", procInstance.getId());
            // The variable name is the activity id, an underscore and the suffix, e.g. userTask1
            // gives userTask1_rejectToForkInnerAndSkip; history is filtered by this process
            // instance and that exact name.
            List<HistoricVariableInstanceEntity> rejectInnerVars = commandContext.getHistoricVariableInstanceEntityManager().findByQueryFilters(new QFilter[] { varProcFilter, new QFilter( "name", "=", String.format("%s_%s", historicTaskActId, "rejectToForkInnerAndSkip")) });
            if (rejectInnerVars != null && !rejectInnerVars.isEmpty()) {
                // Only the first matching historic value is written back, and it is set on the
                // process instance, not on the task's execution.
                procInstance.setVariable(String.format("%s_%s", historicTaskActId, "rejectToForkInnerAndSkip"), rejectInnerVars.get(0).getValue());
            }
            //清除组合任务的关联关系
            if (TaskHelper.isComposedTask(hiTaskId)) {
                TaskHelper.clearIdentityCompositeTaskId(hiTaskId);
            }
            //恢复当前任务做了委托的子任务
            new ResumeDelegateTasksCmd(hiTaskId).execute(commandContext);
            //恢复任务委托
            TaskDelegateUtil.recoverTaskDelegate(commandContext, hiTaskId, Boolean.TRUE, "recoverTask");
        }

        // This check sits outside the historic-task branch, so it runs whenever a process instance
        // exists, even with no historic task.
        if ("deleteProcess".equals(withdrawContext.getWithdrawType())) {
            executeMessageChannelProcIntStateListener(procInstance);
        }
    }

    /**
     * 根据动态参与人还原操作，恢复历史的动态参与人
     */
    private void recoverDynParticipant(String activityId, CommandContext commandContext, ExecutionEntity executeExe) {
        // The key is the activity id with currentParticipant appended and no separator, e.g.
        // userTask1currentParticipant.
        final String participantVarKey = activityId + "currentParticipant";
        final String currentParticipant = (String) executeExe.getVariable(participantVarKey);
        if (currentParticipant != null) {
            //数据库中的数据格式为Map<String, String>，因此取出后反序列化
            Map<String, String> instanceParticipant = SerializationUtils.fromJsonString(currentParticipant, Map.class);
            // The JSON map is keyed by activity id. A missing entry, like a missing variable,
            // removes dynParticipant so that no value from another node is left behind.
            final String dynamicParticipant = instanceParticipant.get(activityId);
            if (dynamicParticipant != null) {
                executeExe.setVariable("dynParticipant", dynamicParticipant);
            } else {
                executeExe.removeVariable("dynParticipant");
            }
        } else {
            executeExe.removeVariable("dynParticipant");
        }
    }

    /**
     * Saves the instance's event name and sets it to terminate for the listener call. The finally
     * block restores the original even if notify throws, and any failure is logged at info level
     * and not rethrown, so the withdraw goes on.
     */
    private void executeMessageChannelProcIntStateListener(ExecutionEntity procInstance) {
        String eventName = procInstance.getEventName();
        try {
            procInstance.setEventName("terminate");
            logger.debug("MessageChannelProcessListener enter");
            MessageChannelProcessListener messageChannelProcInstEventListener = new MessageChannelProcessListener();
            messageChannelProcInstEventListener.notify(procInstance);
        } catch (Exception e) {
            logger.info("MessageChannelProcessListener is error : " + WfUtils.getExceptionStacktrace(e));
        } finally {
            procInstance.setEventName(eventName);
        }
    }
}
