/*
 * Connects business operations on bill objects to the workflow and business-event engines, and
 * pushes already-created jobs to the message queue. sendTriggerProcessMsg stops early for calls
 * carrying a "WF" variable. Otherwise a free-flow variable set, or an enabled process definition
 * found by existProcess (cache first, then database), leads to WorkflowService.tryTriggerProcess.
 * sendTriggerEventMsg goes through triggerEvent, which asks existEvent whether the
 * entity/operation pair is subscribed before calling triggerEventSubscribeJobs. sendEventMq and
 * sendWfJob look up each job id through a JobHandleStrategy chosen by route key and send the
 * collected jobs in one batch.
 */
package kd.bos.workflow.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TryTriggerProcessTask {
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Trace text appended by both triggerEvent and existEvent; it lives on the instance and is
     * written to the event log only when triggerEvent fails.
     */
    private StringBuilder evtLog = new StringBuilder();

    /**
     * 是否可以发送消息
     *
     */
    public boolean canSendWfMsg(String entityNumber, String operation, Map<String, String> variable) {
        // 是否启动流程引擎
        boolean canRun = WfConfigurationUtil.canRunWorkflow();
        if (!canRun) {
            logger.warn("未配置使用下一代工作流或者流程引擎启动失败!");
            return false;
        }
        return true;
    }

    /**
     * Each map value is "routeKey" or "routeKey,appNumber". The first part selects the event job
     * strategy, and the second, when present, becomes the job's sub-app number.
     */
    public void sendEventMq(Map<Long, String> evtJobMsg) {
        try {
            List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();
            if (evtJobMsg != null) {
                for (Map.Entry<Long, String> entry : evtJobMsg.entrySet()) {
                    String value = entry.getValue();
                    if (WfUtils.isNotEmpty(value)) {
                        String[] values = value.split(",");
                        // A value made only of commas splits to an empty array and is skipped;
                        // empty values were already skipped above.
                        if (values.length > 0) {
                            logger.debug(String.format("jobId:%s--routeKey:%s", entry.getKey(), value));
                            JobHandleStrategy strategy =
                                JobHandleStrategyFactory.getJobHandleStrategy(values[0], "event");
                            strategy.setProcessEngineConfiguration((ProcessEngineConfigurationImpl)ProcessEngines
                                .getDefaultProcessEngine().getProcessEngineConfiguration());
                            // The found job is cast to EvtJobEntity, so the "event" strategy must
                            // return event jobs for these ids.
                            EvtJobEntity job = (EvtJobEntity)strategy.findJob(entry.getKey(), true);
                            if (values.length > 1)
                                job.setAppNumForSubApp(values[1]);
                            jobs.add(job);
                        }
                    }
                }
            }
            // Jobs are sent together only after every entry resolved. An exception on any entry
            // means sendMqDirect is not called for the batch, and errors are only logged, never
            // thrown.
            if (jobs.size() > 0)
                JobUtil.sendMqDirect(jobs);
        } catch (Exception e) {
            logger.error(String.format("bec msg send error. %s", WfUtils.getExceptionStacktrace(e)));
        }
    }

    public void sendWfJob(Map<Long, String> wfJobs) {
        try {
            List<JobEntity> jobs = new ArrayList<JobEntity>();
            if (wfJobs != null) {
                for (Map.Entry<Long, String> entry : wfJobs.entrySet()) {
                    logger.debug(String.format("jobId:%s--routeKey:%s", entry.getKey(), entry.getValue()));
                    // Here the whole value is the route key and the job type is empty, unlike
                    // sendEventMq, which splits the value and asks for "event" strategies.
                    JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(entry.getValue(), "");
                    strategy.setProcessEngineConfiguration((ProcessEngineConfigurationImpl)ProcessEngines
                        .getDefaultProcessEngine().getProcessEngineConfiguration());
                    JobEntity job = (JobEntity)strategy.findJob(entry.getKey(), true);
                    jobs.add(job);
                }
            }
            if (jobs.size() > 0)
                JobUtil.sendJobToMQ(jobs);
        } catch (Exception e) {
            logger.error(String.format("workflow msg send error. %s", WfUtils.getExceptionStacktrace(e)));
        }
    }

    private void triggerEvent(DynamicObject[] objs, String operation, Map<String, String> variable) {
        boolean insertToDB = false;
        final EventLogEntity eventLog = EventLogEsEntityImpl.create();

        try {
            evtLog.append("[triggerEvent]:");
            // objs[0] needs a non-empty array; a null or empty array throws here and lands in the
            // catch below, which saves the trace.
            String entityNumber = objs[0].getDataEntityType().getName();
            StringBuilder pks = new StringBuilder();
            for (DynamicObject o : objs) {
                pks.append(',').append(o.getPkValue());
            }
            // Keys are joined with a leading comma that substring(1) drops: keys 1 and 2 give
            // ",1,2" and the business key "1,2".
            if (pks.length() > 1) {
                evtLog.append("entityNumber-").append(entityNumber).append(',').append("busiensskeys-")
                    .append(pks.substring(1)).append(',');
                eventLog.setEntitynumber(entityNumber);
                eventLog.setBusinesskey(pks.substring(1));
                eventLog.setScene("judeHaveEvent");
            }
            // existEvent appends its own cache and database trace to evtLog before the outcome is
            // appended here.
            if (existEvent(entityNumber, operation)) {
                evtLog.append("该事件已经被订阅，准备触发该事件！");
                final WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
                wfService.triggerEventSubscribeJobs(objs, operation, (Map)variable);
            } else
                evtLog.append("没有找到业务事件！");
        } catch (Exception e) {
            // The event log entry is saved only on failure; successful or unsubscribed triggers
            // leave it unsaved.
            insertToDB = true;
            evtLog.append("!!触发事件error-\r\n").append(WfUtils.getExceptionStacktrace(e)).append("\r\n");
        } finally {
            if (insertToDB) {
                eventLog.setContent(evtLog.toString());
                EvtLogUtils.saveEvtLog(eventLog);
            }
        }
    }

    /**
     * 事件触发
     *
     */
    public void sendTriggerEventMsg(DynamicObject[] objs, String operation, Map<String, String> variable) {
        triggerEvent(objs, operation, variable);
    }

    /**
     * 流程触发
     *
     */
    public void sendTriggerProcessMsg(DynamicObject[] objs, String operation, Map<String, String> variable) {
        if (objs == null || objs.length == 0) {
            logger.debug(String.format("sendTriggerProcessMsg,bill is empty,operation[%s]", operation));
            return;
        }
        String entityNumber = objs[0].getDataEntityType().getName();

        StringBuilder sb = new StringBuilder();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                sb.append(obj.getPkValue()).append(",");
            }
        }
        String logInfo = String.format("bill[%s],operation[%s],entityNumber[%s]", sb.toString(), operation, entityNumber);
        // Calls whose variables hold a non-null "WF" value are only logged, not triggered.
        if (variable != null && variable.size() > 0 && variable.get("WF") != null) {
            logger.debug(String.format("From WF Invoke [%s]", logInfo));
            return;
        } else if (FreeFlowUtil.isFreeFlow(variable) || this.existProcess(entityNumber, operation)) {
            final WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
            try {
                // params stays null when variable is null or empty, so tryTriggerProcess then
                // receives null; the free-flow keys below are added only for a non-empty variable
                // map.
                Map<String, Object> params = null;
                if (variable != null && variable.size() > 0) {
                    params = new HashMap<>(variable.size());
                    Iterator<Map.Entry<String, String>> iter = variable.entrySet().iterator();
                    Map.Entry<String, String> entry;
                    while (iter.hasNext()) {
                        entry = iter.next();
                        params.put(entry.getKey(), entry.getValue());
                    }
                    // The string variables are copied into an Object map so that a boolean
                    // _fromOperation_ flag can sit alongside them.
                    params.put("_fromOperation_", true);

                    if (FreeFlowUtil.isFreeFlow(variable)) {
                        String procdefId = variable.get("procdefid");
                        // When the caller gives no procdefid, the fixed definition id below is
                        // used for the free flow.
                        if (WfUtils.isEmpty(procdefId)) {
                            procdefId = "886006942529487872";
                        }
                        params.put("procdefid", procdefId);
                        params.put("dynType", "freeflow");
                        params.put("entityNumber", entityNumber);
                    }
                }

                wfService.tryTriggerProcess(objs, operation, params);
            } catch (Exception e) {
                // Once the engine is initialized, failures reach the caller as KDException with
                // the workflow send-error code; before that they are only logged as a warning.
                if (ProcessEngines.isInitialized()) {
                    throw new KDException(WFErrorCode.sendWorkflowMsgError(), e.getMessage());
                }
                logger.warn(String.format("未配置使用下一代工作流或者流程引擎启动失败，业务信息:[%s-%s],错误信息[%s]", objs, operation, e.getMessage()));
            }
        } else {
            logger.debug(String.format("Not exist process OR Not Free FLOW [%s]", logInfo));
        }
    }

    public boolean existProcess(String entityNumber, String operation) {
        // 缓存中有查询结果的直接返回
        Boolean ret = WfCacheHelper.cacheableOfProcessDefByEntityAndOperation(entityNumber, operation);
        if (ret != null) {
            return ret;
        }
        // 从数据库中查询
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid from t_wf_procdef a ");
        sb.append("inner join t_wf_procdefinfo b on a.FID = b.FPROCDEFID ");
        // Only definitions whose fenable is 'enable' count, joined to their info rows by entity
        // number and operation, both bound as parameters.
        sb.append("where a.fenable = '").append("enable").append("' ");
        sb.append("and b.FENTITYNUMBER= ? and b.FOPERATION=? ");
        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>)DB.query(DBRoute.workflow, sb.toString(), new Object[] {entityNumber, operation},
            new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) {
                    List<String> ids = new ArrayList<>(5);
                    try {
                        while (rs.next()) {
                            ids.add(rs.getString("fid"));
                        }
                        return ids;
                    } catch (Exception e) {
                        // Errors while reading rows are rethrown as WFException, so the query
                        // fails rather than returning a partial list.
                        throw new WFException(e.getMessage(), e);
                    }
                }
            });
        boolean t = (ids != null && !ids.isEmpty());
        // The id list goes to the cache whether empty or not; the result is true when at least one
        // definition id was found.
        WfCacheHelper.putProcessToCacheDefByEntityAndOperation(entityNumber, operation, ids);
        return t;
    }

    /**
     * 判断是否存在已订阅的业务事件。
     *
     */
    public boolean existEvent(String entityNumber, String operation) {
        boolean ret = false;
        // The cache holds each entity's subscribed event numbers, each in the form
        // "entityNumber.operation"; for example, entity "bill" with operation "save" gives
        // "bill.save".
        String[] cachedEvtNumbers = EvtCacheHelper.getCacheEvent(entityNumber);
        String eventNumber = String.format("%s.%s", entityNumber, operation);
        evtLog.append("从缓存中获取事件该单据的事件集合，key：【").append(EvtCacheHelper.getCacheEventKey(entityNumber)).append("】,结果【")
            .append(cachedEvtNumbers).append("】；");
        // 缓存中存在数据就直接判断并返回
        if (cachedEvtNumbers == null || cachedEvtNumbers.length == 0) {
            evtLog.append("缓存中没有找到，从数据库中查找，");
            // 在数据库中查询, 可生效的, 已订阅的
            String sql =
                "SELECT a.FNUMBER eventNumber FROM t_evt_event a INNER JOIN t_evt_subscription b on b.FEVENT = a.fid WHERE a.FSTATUS = '1' AND b.FSTATUS = '1' AND a.fentity = ? ";
            @SuppressWarnings("unchecked")
            List<String> evtNumbers = (List<String>)DB.query(DBRoute.workflow, sql, new Object[] {entityNumber},
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) {
                        List<String> evtNumbers = new ArrayList<>(5);
                        try {
                            while (rs.next()) {
                                evtNumbers.add(rs.getString("eventNumber"));
                            }
                            return evtNumbers;
                        } catch (Exception e) {
                            throw new WFException(e.getMessage(), e);
                        }
                    }
                });
            ret = (evtNumbers != null && evtNumbers.contains(eventNumber));
            // An entity with no subscribed events is cached as the single value "-1". This keeps
            // the stored array non-empty, so a cache that returns it lets later calls compare
            // against it instead of querying again.
            if ((evtNumbers == null || evtNumbers.isEmpty())) {
                evtNumbers = new ArrayList<>(1);
                evtNumbers.add("-1");
            }
            evtLog.append("数据库中找到，并放入缓存中！");
            EvtCacheHelper.addCacheEvent(entityNumber, evtNumbers.toArray(new String[0]));
        } else
            ret = Arrays.asList(cachedEvtNumbers).contains(eventNumber);
        return ret;
    }
}
