/*
 * Implements the task-center transfer action. getOperationMeta describes a form with a user picker
 * keyed "Transfer" and a text box keyed "transferMsg", and execute reads those same two keys back
 * from the submitted JSON. execute checks, in order, that the chosen user is enabled, is not
 * already a participant of the task, and has not already been transferred to and then withdrawn
 * under the same rule owner. It returns quietly when any check fails, and only when all pass does
 * it run TaskTransferCmd and then the task helper's repeated-approver auto-transfer step.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

public class TransferOperation implements ITaskCenterOperation {
    /**
     * Used only for debug messages when a transfer is skipped.
     */
    private static Log logger = LogFactory.getLog(TransferOperation.class);

    // 执行转交
    @Override
    public void execute(OperationContext context, Map<String,Object> params) {

        // "params" holds the form result as a JSON string; "taskId" and "userId" must be Long
        // values or the casts throw ClassCastException, and userId serves as the rule owner in
        // both the log lookup and the transfer command.
        Object param = params.get("params");
        Long taskId=(Long)params.get("taskId");
        Long ruleOwnerId = (Long)params.get("userId");
        // When WfUtils does not accept param as a non-empty string, the call ends with no transfer
        // and no log output.
        if(!WfUtils.isNotEmptyString(param)){
            return;
        }
        // For example {"Transfer":[{"value":"123"}],"transferMsg":"ok"} parses into a map with
        // those two keys; JSON that parses to null or to an empty object stops here.
        Map<String, Object> paramMap = (Map)SerializationUtils.fromJsonString(param.toString(), Map.class);
        if(paramMap==null || paramMap.size()<1){
            return;
        }
        Object msgObj =paramMap.get("transferMsg");
        // A missing message becomes "" before the multi-language conversion, so the command always
        // gets a converted value rather than a raw null.
        String msg = (msgObj==null)?"":msgObj.toString();
        ILocaleString msgLocale = WfUtils.getMultiLangValue(msg);

        Object transferUsers =paramMap.get("Transfer");
        @SuppressWarnings("unchecked")
        List<Object> transfer = transferUsers instanceof List ? (List<Object>)transferUsers : new ArrayList<>();
        //只支持转交给一个人
        if(transfer.size()>0){
            @SuppressWarnings("unchecked")
            Map<String, Object> valMap = (Map)transfer.get(0);
            String userId = valMap.get("value").toString();
            Long transfererId = Long.valueOf(userId);
			if(!UserServiceHelper.isUserEnable(transfererId)){
				logger.debug("user is not legal, userid is: " + transfererId);
				return;
			}
            //判断转交人是否是处理人
            List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
            if(ownerids.contains(transfererId)){
                logger.debug(String.format("任务[%s]的处理人包含被转交人",taskId));
                return;
            }
            //判断是否已经存在转交日志
            if(isHaveOperateTransfer(taskId,ruleOwnerId,transfererId)){
                return;
            }
            CommandContext commandContext = Context.getCommandContext();
            // The transfer command runs before autoTransferRepeaterApproval, and both receive the
            // same command context, task id and target user.
            new TaskTransferCmd(taskId,transfererId,msgLocale,false,ruleOwnerId,true,true).execute(commandContext);
            Context.getProcessEngineConfiguration().getTaskHelper().
                    autoTransferRepeaterApproval(commandContext,taskId,transfererId);
        }
    }

    /**
     * Loads every operation log for this task and rule owner and returns true only if there is at
     * least one "transfer" log whose assignee is transfererId and at least one "withdraw" log of
     * any assignee; for transfererId 123, logs [transfer→123, withdraw] give true, while
     * [transfer→123] alone or [transfer→456, withdraw] give false.
     */
    private boolean isHaveOperateTransfer(Long taskId,Long ruleOwnerId,Long transfererId){

        OperationLogEntityManager operationLogEntityManager =  Context.getProcessEngineConfiguration().getOperationLogEntityManager();
        QFilter filter=new QFilter("taskid","=",taskId);
        filter.and(new QFilter("ownerid","=",ruleOwnerId));
        List<OperationLogEntity> operationLogs = operationLogEntityManager.findByQueryFilters(new QFilter[]{filter});
        boolean isAutoTransfer = false;
        boolean isWithdraw = false;

        if(operationLogs==null || operationLogs.isEmpty()){
            return false;
        }
        for(OperationLogEntity operationLog:operationLogs){

            // The assignee id is stored as a string, so transfererId is compared through toString.
            if(transfererId.toString().equals(operationLog.getAssigneeId()) && "transfer".equals(operationLog.getType())){
                isAutoTransfer = true;
            }

            if("withdraw".equals(operationLog.getType())){
                isWithdraw = true;
            }
        }
        if(isAutoTransfer && isWithdraw){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        // The "Transfer" and "transferMsg" names set below must stay equal to the keys execute
        // reads from the parsed JSON; if either side is renamed, execute finds nothing and returns
        // without transferring.
        Map<String, Object> operation = new HashMap();
        // The caption fills the localized template with the transfer name configured in
        // WfConfigurationUtil, as does the placeholder below.
        operation.put("fieldCaption", String.format(ResManager.loadKDString("将任务%s给", "TransferOperation_1", "bos-wf-engine", new Object[0]),WfConfigurationUtil.getTransferName()));
        operation.put("fieldName", "Transfer");
        List<Map<String, Object>> values = new ArrayList();
        Map<String, Object> transferedUserMap = new HashMap();
        transferedUserMap.put("number", "Transfer");
        transferedUserMap.put("type", "user");
        // The user field picks from bos_user; execute expects the selection under "Transfer" as a
        // list whose first map carries the user id under "value".
        transferedUserMap.put("entityId", "bos_user");
        values.add(transferedUserMap);
        Map<String, Object> transferedMsgMap = new HashMap();
        transferedMsgMap.put("number", "transferMsg");
        transferedMsgMap.put("placeholder", String.format(ResManager.loadKDString("%s意见", "TransferOperation_2", "bos-wf-engine", new Object[0]),WfConfigurationUtil.getTransferName()));
        transferedMsgMap.put("type", "text");
        values.add(transferedMsgMap);
        operation.put("value", values);

        return operation;
    }
}
