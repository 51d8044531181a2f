/*
 * Runs a business operation on entity records from inside a workflow execution, then reports and
 * logs the outcome. The public invokeOperationService wraps the call in a trace span and timing,
 * and delegates to invokeOperationServiceAsyc. That method builds an OperateOption from the
 * caller's variables plus fixed workflow flags, converts String keys to Long for Long-keyed
 * entities, and calls execute. execute either runs the operation directly through
 * OperationServiceHelper, or goes through idepotentExecute. That path keys a stored result on an
 * xid so a repeated call can return the earlier result. After the call, a success or fail event is
 * dispatched, a partial success is thrown as WFBizOperationException, and an execution log entry
 * is written.
 */
package kd.bos.workflow.relservice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.delegate.event.impl.BusinessExecuteEvent;
import kd.bos.workflow.engine.idempotent.IdempotentHelper;
import kd.bos.workflow.engine.idempotent.IdempotentInfo;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 工作流中调用业务操作的辅助类
 */
public class BusinessLogicServiceHelper {
    private static Log logger = LogFactory.getLog(BusinessLogicServiceHelper.class);

    /**
     * 动态调用操作
     *
     * @param opNum
     * @param entityNumber
     * @param ids
     * @param ctx
     */
    public static OperationResult invokeOperationService(String opNum, String entityNumber,
        Object[] ids, Map<String, String> variables, Object ctx, AgentExecution execution) {
        // try-with-resources closes the trace span even when the operation throws.
        try (TraceSpan tracer = Tracer.create("WF_BIZINVOKE", WfTracerHelper
            .wrapTagValue("invokeOperationService", opNum, entityNumber))) {
            // The measured time covers the whole call, including the xid lookup and the idempotent
            // check. It is only emitted at debug level.
            long start = System.currentTimeMillis();
            OperationResult result = invokeOperationServiceAsyc(opNum, entityNumber, ids, variables,
                ctx, execution);

            long end = System.currentTimeMillis();
            logger.debug(String.format("operation [%s] cost [%s]", opNum, end - start));

            return result;
        }
    }

    /**
     * 动态调用操作
     *
     * @param opNum
     * @param entityNumber
     * @param ids
     * @param ctx
     */
    public static OperationResult invokeOperationService(String opNum, String entityNumber,
        Object[] ids, Object ctx, AgentExecution execution) {
        // Passing null variables means only the fixed workflow flags are set on the operation
        // options.
        return invokeOperationService(opNum, entityNumber, ids, null, ctx, execution);
    }

    /**
     * 系统调用过程需要触发事件
     *
     * @param execution :当前运行环境对象
     * @param params :触发需要存储的数据载体
     * @param success :标识service执行成功失败的状态
     */
    public static void dispatchExecuteBusinessExtItfEvent(AgentExecution execution, String value,
        Object params, boolean success, Object ret) {
        // Events go out only when a process engine configuration exists and its dispatcher is
        // enabled; otherwise the method does nothing.
        ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
        // 判断配置信息是否为 null
        if (configuration != null && configuration.getEventDispatcher().isEnabled()) {
            // 根据 success 判断需要触发的事件类型
            ActivitiEventType type = success ? ActivitiEventType.BUSINESS_EXECUTE_SUCCESS
                : ActivitiEventType.BUSINESS_EXECUTE_FAIL;

            // 创建并初始化传入的 ret 类型的事件
            BusinessExecuteEvent event = ActivitiEventBuilder.createBusinessExecuteEvent(type,
                execution.getId(), execution.getProcessInstanceId(),
                execution.getProcessDefinitionId(), execution.getCurrentTaskId(),
                execution.getBusinessKey(), value, params, ret != null ? ret.toString() : "");
            // 事件触发
            configuration.getEventDispatcher().dispatchEvent(event);
        }
    }

    /**
     * 动态调用操作
     *
     * @param opNum
     * @param entityNumber
     * @param ids
     * @param ctx
     */
    private static OperationResult invokeOperationServiceAsyc(String opNum, String entityNumber,
        Object[] ids, Map<String, String> variable, Object ctx, AgentExecution execution) {
        // An empty operation number, null ids or an empty ids array returns null before any
        // operation, event or log happens, so callers must treat null as "nothing executed". For
        // ids = {} the debug line reports length 0.
        if (WfUtils.isEmpty(opNum) || (ids == null || ids.length == 0)) {
            logger.debug(String.format("invoke operation [%s],param ids.length is [%s]", opNum,
                ids != null && ids.length != 0 ? ids.length : 0));
            return null;
        }
        try {
            // The xid is built from the operation number, the execution and the latest historic
            // activity instance. It is the key the idempotent path uses to find an earlier stored
            // result.
            HistoricActivityInstanceEntity actInst = IdempotentHelper
                .getLatestHistoricActivityInstance(execution);
            String xid = IdempotentHelper.generateXid(new StringBuilder(opNum), execution, actInst);
            logger.debug(String.format("[%s-%s-%s] xid=[%s]", opNum, entityNumber,
                execution.getBusinessKey(), xid));

            OperateOption options = OperateOption.create();
            // Caller variables are applied first, and the fixed flags below are set afterwards, so
            // for a shared key the fixed value is set last. Caller-only keys such as
            // "ignoreIdempotent" pass through and are read later in execute.
            if (variable != null && variable.size() > 0) {
                for (Iterator<Map.Entry<String, String>> it = variable.entrySet().iterator(); it
                    .hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    options.setVariableValue(entry.getKey(), entry.getValue());
                }
            }
            // These flags are set on every call from this path, each with a constant value.
            options.setVariableValue("WF", "TRUE");
            options.setVariableValue("needlog", String.valueOf(true));
            options.setVariableValue("ishasright", String.valueOf(true));
            options.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            options.setVariableValue("mutex_ignoremodify", "true");
            // 工作流内忽略掉提示
            options.setVariableValue("ignoreinteraction", String.valueOf(true));
            options.setVariableValue("ignorewarn", String.valueOf(true));
            options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
            options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));

            // The entity metadata is needed only to check whether the primary key is a LongProp.
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
            OperationResult ret = null;
            StringBuilder log = new StringBuilder();
            // The log line names only ids[0], even when several records are processed.
            log.append(String.format(
                ResManager.loadKDString("操作：%1$s，实体：%2$s，主键：%3$s。", "BusinessLogicServiceHelper_1",
                    "bos-wf-engine", new Object[0]),
                opNum, entityNumber, ids[0]));

            // For Long primary keys, String IDs are parsed, so "1001" becomes 1001L, and other
            // values are passed unchanged. A non-numeric string throws NumberFormatException,
            // which the generic catch below wraps. The converted copy goes only to execute; the
            // event params keep the original ids.
            if (entity.getPrimaryKey() instanceof LongProp) {
                Object[] tmp = new Object[ids.length];
                int i = 0;
                for (Object obj : ids) {
                    if (obj instanceof String) {
                        tmp[i] = Long.valueOf((String)obj);
                    } else {
                        tmp[i] = obj;
                    }
                    i++;
                }
                ret = execute(execution, xid, entityNumber, opNum, tmp, options, actInst);
            } else {
                ret = execute(execution, xid, entityNumber, opNum, ids, options, actInst);
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("xid", xid);
            params.put("entityNumber", entityNumber);
            params.put("ids", ids);
            // The event is dispatched before the partial-success check. A fail event is therefore
            // sent even when the exception below is thrown. Success means ret is non-null and
            // isSuccess() is true.
            dispatchExecuteBusinessExtItfEvent(execution, opNum, params,
                ret != null && ret.isSuccess(), ret);

            // Success is judged by count: with 3 ids and 2 successful keys, this branch throws.
            // The error code comes from the first OperateErrorInfo while none has been found yet.
            // Every non-null info adds "title:message" to the text. A null ret skips this check.
            if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
                StringBuilder sb = new StringBuilder();
                sb.append(ret.getMessage());
                List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                String errorCode = null;
                if (errs != null && errs.size() > 0) {
                    for (IOperateInfo info : errs) {
                        if (info == null) {
                            continue;
                        }
                        if (info instanceof OperateErrorInfo && WfUtils.isEmpty(errorCode)) {
                            errorCode = ((OperateErrorInfo)info).getErrorCode();
                        }
                        sb.append(info.getTitle()).append(":").append(info.getMessage());
                    }
                }

                KDBizException e =
                    new KDBizException(WFErrorCode.businessBizOperationValidateError(errorCode),
                        new Object[] {sb.toString()});
                WFBizOperationException bizErr = new WFBizOperationException(e,
                    WFErrorCode.businessBizOperationError(), sb.toString());
                // The OperationResult is attached to the thrown exception so callers can inspect
                // the per-record results.
                bizErr.setOperationResult(ret);
                throw bizErr;
            }

            if (ret != null) {
                if (ret.isSuccess()) {
                    log.append(String.format(
                        ResManager.loadKDString("；结果[%s]", "BusinessLogicServiceHelper_2",
                            "bos-wf-engine", new Object[0]),
                        ResManager.loadKDString("成功", "BusinessLogicServiceHelper_3", "bos-wf-engine",
                            new Object[0])));
                } else {
                    log.append(String
                        .format(
                            ResManager.loadKDString("；结果[%1$s],失败信息[%2$s]",
                                "BusinessLogicServiceHelper_4", "bos-wf-engine", new Object[0]),
                            ResManager.loadKDString("失败", "BusinessLogicServiceHelper_5",
                                "bos-wf-engine", new Object[0]),
                            ret.getMessage()));
                }
            } else {
                log.append(",OperationResult is null!");
            }
            // The execution log is written only when no exception was thrown above.
            WfUtils.addLog("wf_execution",
                ResManager.loadKDString("执行业务操作", "BusinessLogicServiceHelper_6", "bos-wf-engine",
                    new Object[0]),
                log.toString());
            return ret;
        } catch (KDBizException e) {
            WFBizOperationException bizErr = new WFBizOperationException(e,
                WFErrorCode.businessBizOperationError(), e.getMessage());
            throw bizErr;
        } catch (Exception e) {
            throw ExceptionUtil.createBusinessException(opNum, entityNumber, ids, ctx, e);
        }
    }

    /**
     * "ignoreIdempotent" defaults to "false" and comes only from caller variables. The idempotent
     * path runs only when it is enabled globally, supportIdempotent allows the current event, and
     * the flag is not "true". For example, a caller variable ignoreIdempotent="true" forces the
     * direct call.
     */
    private static OperationResult execute(AgentExecution execution, String xid, String entityNumber,
        String operation, Object[] ids, OperateOption options,
        HistoricActivityInstanceEntity actInst) {
        Object ignoreIdempotent =
            options.getVariableValue("ignoreIdempotent", String.valueOf(false));
        boolean ignoreFlag =
            null == ignoreIdempotent ? false : Boolean.parseBoolean((String)ignoreIdempotent);
        if (IdempotentHelper.isEnableIdempotent() && supportIdempotent(execution)
            && !ignoreFlag) {
            return idepotentExecute(execution, xid, entityNumber, operation, ids, options, actInst);
        } else {
            return OperationServiceHelper.executeOperate(operation, entityNumber, ids, options);
        }
    }

    /**
     * The event name comes from the current task and falls back to the execution's event name.
     * Names starting with approverModify or with afterCoordReq, afterCoordReply or
     * afterCoordCancel disable idempotency, so "afterCoordReply1" returns false. When there is no
     * name at all, idempotency is allowed.
     */
    private static boolean supportIdempotent(AgentExecution execution) {
        String eventName = null;
        AgentTask task = execution.getCurrentTask();
        if (task != null) {
            eventName = task.getEventName();
        }
        if (eventName == null) {
            eventName = execution.getEventName();
        }
        if (eventName != null
            && (eventName.startsWith("approverModify")
                || eventName.startsWith("afterCoordReq")
                || eventName.startsWith("afterCoordReply")
                || eventName.startsWith("afterCoordCancel"))) {
            return false;
        }
        return true;
    }

    /**
     * A record in state "successed" with a non-empty stored result is deserialized and returned
     * without running the operation again. If deserialization fails, the record is deleted and the
     * operation runs again. A successful state with an empty result also leads to a new run.
     */
    private static OperationResult idepotentExecute(AgentExecution execution, String xid,
        String entityNumber, String operation, Object[] ids, OperateOption options,
        HistoricActivityInstanceEntity actInst) {
        String jsonResult = "";
        OperationResult ret = null;
        String businessKey = execution.getBusinessKey();
        Long instanceId = execution.getProcessInstanceId();
        String scene = IdempotentHelper.getExecuteScene("operation", execution);
        try {
            IdempotentInfo xidInfo = IdempotentHelper.findIdempotentInfoByXid(xid);
            if (xidInfo != null && "successed".equals(xidInfo.getState())) {
                logger.debug(String.format("operation %s has been executed!", operation));
                jsonResult = xidInfo.getResult();
                if (WfUtils.isNotEmpty(jsonResult)) {
                    try {
                        ret = (OperationResult)DataEntitySerializer.deSerializerFromString(
                            jsonResult, OrmUtils.getDataEntityType(OperationResult.class));
                        return ret;
                    } catch (Exception e) {
                        IdempotentHelper.delete(xid);
                        logger.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            }

            ret = OperationServiceHelper.executeOperate(operation, entityNumber, ids, options);
            // A partial success is returned without recording success, so a later call with the
            // same xid runs again; the caller then throws on the count mismatch.
            if (ret != null && ids.length != ret.getSuccessPkIds().size()) {
                return ret;
            }
            // Complex properties are included so the stored JSON can rebuild the full
            // OperationResult on a later hit.
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            jsonResult = DataEntitySerializer.serializerToString(ret, option);
            IdempotentHelper.success(xid, operation, businessKey, instanceId, jsonResult, actInst,
                scene);
        } catch (Exception e) {
            // Any exception is recorded as a failure for this xid and then rethrown unchanged.
            IdempotentHelper.fail(xid, operation, businessKey, instanceId,
                WfUtils.getExceptionStacktrace(e), actInst, scene);
            throw e;
        }
        return ret;
    }

}
