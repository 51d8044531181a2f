/*
 * Consumes an asynchronous dispatch job for a business event and turns it into service jobs for
 * the event's matching subscriptions, one job per subscription or several when a subscription asks
 * for split execution. The execute method restores the payload, resolves the event's business key,
 * and checks the business-key chain carried in the payload for a loop before anything is
 * dispatched. It then loads the subscriptions from cache or from the workflow database, evaluates
 * each subscription's condition, resolves the subscribing app, builds operation variables, and
 * creates service jobs through the command context's job manager. Jobs whose app is disabled are
 * moved to dead letters; the remaining jobs are sent to MQ in one batch and reported as devops
 * indicators. One StringBuilder collects a text trace of every step, and the finally block saves
 * it as an event log.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.eventauxiliary.EventAuxiliaryFactory;
import kd.bos.bec.engine.eventauxiliary.IEventAuxiliary;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 事件的分发job处理类
 */
@SuppressWarnings("rawtypes")
public class EventDispatchJobHandler extends AbstractJobHandler {

    /**
     * Handler type returned by getType.
     */
    public static final String TYPE = "async-event-dispatch";

    /**
     * The keys from here to SUBSCRIPAPPID name the entries of each subscription map built by
     * getSubscriptionsFromDb. They also form the part before the hyphen in the cached entries, so
     * renaming a value changes both the map layout and the cache layout.
     */
    public static final String SERVICEID = "serviceId";

    public static final String EVENTID = "eventId";

    public static final String EXPRESSION = "expression";

    public static final String SUBSCRIPTIONNUMBER = "subscriptionNumber";

    public static final String SUBSCRIPTIONID = "subscriptionId";

    public static final String SUBSCRIPTIONCONFIG = "subscriptionConfig";

    public static final String SERVICENUMBER = "serviceNumber";

    public static final String SERVICEIMPL = "serviceImpl";

    public static final String ERRORNOTIFY = "errorNotify";

    public static final String ERRORSTRATEGY = "errorStrategy";

    public static final String EXECUTORVALUE = "executorvalue";

    /**
     * Error code that fixJobAndDealEvtCycle throws when a business key repeats in the chain;
     * execute matches on it to stop quietly instead of failing the job.
     */
    public static final String ERROR_EVENTSHOWERERROR = "eventShowerError";

    /**
     * For these event numbers the subscription query leaves out subscriptions whose service number
     * is sendMsg.
     */
    private static final List<String> MESSAGE_EVENTS = Arrays.asList(
            "wf.AfterCreateMessageEvent", "wf.AfterChangeMessageStateEvent", "wf.AfterDeleteMessageEvent");

    public static final String EVENTSOURCE = "eventSource";

    public static final String EVENTENTITY = "eventEntity";

    public static final String APPID = "appId";

    public static final String OPERATEPARAMSCONF = "operateparamsconf";

    public static final String OPTYPE = "optype";

    public static final String INNERSERVICE = "innerService";

    public static final String EVENTSPLITCONF = "eventSplitConfig";

    public static final String EXECUTIONSTRATEGY = "executionStrategy";

    public static final String SPLITSIZE = "splitsize";

    /**
     * Accepts exactly 1 to 1000 with no leading zero. "7", "100" and "1000" pass; "0", "007" and
     * "1001" fail, and a failing value keeps the default split size of 100. Because the minimum is
     * 1, the later modulo never divides by zero.
     */
    public static final String SPLITSIZE_REGULAR = "^([1-9][0-9]{0,2}|1000)$";

    /**
     * Default split type in createEvtJobs. buildBks also adds it as a placeholder when it finds no
     * keys, which gives a one-element list that is never split.
     */
    private static final String BUSINESSKEY = "businesskey";

    public static final String SPLITTYPE = "splittype";

    public static final String SPLITWORD = "splitword";

    /**
     * The subscription's own stored app id. When it is empty and an app id is resolved,
     * createEventJob writes that id back to the subscription row.
     */
    public static final String SUBSCRIPAPPID = "subscripAppId";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Two paths return without creating any job: an event storm and an empty subscription list.
     * Every other exception is rethrown after its stack trace is appended to the trace. All paths
     * save the log in finally.
     */
    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
                           CommandContext commandContext) {

        // 日志工具
        StringBuilder sb = new StringBuilder();
        // Stays null if the failure comes before create, and then finally saves no log at all.
        EventLogEntity evtLog = null;
        long begin = System.currentTimeMillis();
        try {
            EvtJobEntityManager evtJobMgr = commandContext.getEvtJobEntityManager();
            evtLog = EventLogEsEntityImpl.create();
            evtLog.setScene("dispatchEventJob");
            // 恢复上下文
            Map<String, Object> payload = restoreContext(configuration);
            // 获取事件number及分析业务标志
            String evtNumber = (String) payload.get("eventNumber");
            sb.append(String
                    .format(ResManager.loadKDString("开始执行事件[%s]job分析与分发:",
                            "EventDispatchJobHandler_0",
                            "bos-wf-engine", new Object[0]),
                            evtNumber));
            String eventType = (String) payload.get("eventType");
            // The event type picks the auxiliary that knows how to read this payload: its business
            // key, its variable scope and the event objects built from it.
            IEventAuxiliary eventAuxiliary = EventAuxiliaryFactory.getEventAuxiliary(eventType);
            // 根据业务标志获取事件链路，并更新rootInst
            // getEventBizKey方法从事件中获取出业务标志
            String eventBizKey = job.getBizKey();
            // A job without a business key gets one derived from the payload. The key is written
            // back to the job so later steps and the created service jobs use the same value.
            if (WfUtils.isEmpty(eventBizKey)) {
                sb.append(String.format("job%s bizKey,", job.getId()));
                eventBizKey = eventAuxiliary.getEventBizKey(payload);
                job.setBizKey(eventBizKey);
            }
            List<String> eventBizKeyLine = new ArrayList<>(16);
            String eventBizKeyLineInfo = eventBizKey;
            try {
                // fixJobAndDealEvtCycle检测事件环，可能抛出异常
                eventBizKeyLine = fixJobAndDealEvtCycle(job, sb, evtJobMgr, eventBizKey, payload);
                eventBizKeyLineInfo = WfUtils.listToString(eventBizKeyLine, ",");
            } catch (KDException e) {
                // 形成事件风暴时不再分发
                if (!e.getErrorCode().getCode().equals(EventDispatchJobHandler.ERROR_EVENTSHOWERERROR)) {
                    throw e;
                }
                return;
            }

            evtLog.setEntitynumber(evtNumber);
            evtLog.setJobid(job.getId());
            evtLog.setEntitynumber(job.getEntityNumber());
            // In normal mode addListIfNotNull stamps this dispatch job's business key on each
            // service job, replacing the key that getEventJobEntity copied from the event.
            String businesskkey = job.getBusinessKey();
            evtLog.setBusinesskey(businesskkey);

            // 获取事件订阅，可能从缓存获取，也可能从数据库查询
            List<Map<String, Object>> subscriptions = getSubscriptions(evtNumber);
            // Returning here still runs finally, so the trace gathered so far is saved.
            if (subscriptions.isEmpty()) {
                // 消费分发job时订阅为空，但是一般不会到这里，在创建分发job的时候已经判断存在性了
                log.debug(
                        "消费分发job时订阅为空，但是一般不会到这里，在创建分发job的时候已经判断存在性了。");
                return;
            }
            sb.append(String.format(
                    ResManager.loadKDString("找到订阅%d个；",
                            "EventDispatchJobHandler_2",
                            "bos-wf-engine", new Object[0]),
                    subscriptions.size()));
            KDBizEvent event = null;
            // 取第一个订阅的事件id
            Long evtId = Long.valueOf((subscriptions.get(0).get(EVENTID)).toString());
            evtLog.setEventnumber((String) payload.get("eventNumber"));
            evtLog.setEventid(evtId);
            // 获取job的variables
            VariableScope variableScope = eventAuxiliary.getVariableScope(payload);
            // 用于发送服务job
            EvtJobManager jobMgr = commandContext.getEvtJobManager();

            List<EvtJobEntity> evtJobs = new ArrayList<>();

            Long srcJobId = job.getId();

            Long rootEvtInstId = job.getRootEventInstId();
            // 获取事件参数
            String json = (String) payload.get("json");

            String jobHandlerConfiguration = job.getJobHandlerConfiguration();
            String srcLang = null;

            // srcLang comes from the "_requestContext_" map inside the job's handler
            // configuration. A KDException while parsing is logged and leaves srcLang null, which
            // is then passed to the service jobs unchanged.
            try {
                if (jobHandlerConfiguration != null) {
                    Map<String, Object> jobHandlerConfigurationMap = SerializationUtils
                            .fromJsonString(jobHandlerConfiguration, Map.class);
                    if (jobHandlerConfigurationMap != null) {
                        Map<String, Object> requestContextMap = (Map<String, Object>) jobHandlerConfigurationMap
                                .get("_requestContext_");
                        if (requestContextMap != null) {
                            srcLang = (String) requestContextMap.get("srcLang");
                        }
                    }
                }
            } catch (KDException e) {
                log.warn(WfUtils.getExceptionStacktrace(e));
            }


            // 根据条件判断是否命中，逐个处理订阅
            for (Map<String, Object> subscription : subscriptions) {
                // 判断订阅条件
                String expression = (String) subscription.get(EXPRESSION);
                sb.append(String.format(
                        ResManager.loadKDString("%1$s判断订阅【%2$s】条件【%3$s】",
                                "EventDispatchJobHandler_5",
                                "bos-wf-engine", new Object[0]),
                        "\r\n",
                        subscription.get(SUBSCRIPTIONNUMBER),
                        expression));
                // A subscription matches without evaluation when there is no scope or its
                // expression is blank. Otherwise ConditionUtil decides, and a false result appends
                // "not met" to the trace and skips the subscription.
                boolean meetCondition = (variableScope == null) || WfUtils.isEmpty(expression);
                if (!(meetCondition
                        || ConditionUtil.hasTrueCondition(expression, variableScope, null))) {
                    sb.append(ResManager.loadKDString("不满足。", "EventDispatchJobHandler_7",
                            "bos-wf-engine", new Object[0]));
                    continue;
                }
                // 获取事件订阅参数
                JSONObject jsonObject = getSubscriptionJson(subscription);
                // 获取订阅对应的应用编码和id
                Map<String, String> appMap = getAppNumAndId(subscription, jsonObject);

                // 按执行策略拆分创建服务job
                List<EvtJobEntity> jobs = createEvtJobs(srcLang, eventAuxiliary, subscription,
                        srcJobId, json, sb, rootEvtInstId, eventBizKey, eventBizKeyLineInfo,
                        payload, appMap, jsonObject);
                // 拆分事件不为空，添加到evtjob中
                if (jobs != null && !jobs.isEmpty()) {
                    evtJobs.addAll(jobs);
                    // 不拆分的普通创建模式
                } else {
                    // In normal mode the event object is shared across subscriptions, but
                    // setOperParam may write one subscription's operation parameters into its
                    // variables. When the variables are non-blank, a fresh event is built so those
                    // parameters are not carried into the next subscription's job.
                    if (event == null
                            || event.getVariables() != null && event.getVariables().trim().length() > 0) {
                        event = eventAuxiliary.createBizEvent(payload);
                    }
                    event.setEventId(evtId);
                    // 普通创建模式，创建一个服务job
                    addListIfNotNull(evtJobs, businesskkey, createEventJob(srcLang, event, subscription,
                            srcJobId, json, sb, rootEvtInstId, eventBizKey, eventBizKeyLineInfo, payload, appMap,
                            jsonObject));
                }
            }
            // 批量发送服务Job
            if (!evtJobs.isEmpty()) {
                // Sending happens only after the loop, so an exception in any subscription above
                // stops the whole batch from being sent.
                sb.append(String.format(ResManager.loadKDString("生成serviceJob：%s个，发送MQ。",
                        "EventDispatchJobHandler_8",
                        "bos-wf-engine", new Object[0]),
                        evtJobs.size()));
                jobMgr.eventSendMqdirct(evtJobs);
                // 收集任务数据
                collectEvtJobs(evtJobs);
            }
        } catch (RuntimeException e) {
            // The stack trace goes into the trace so the saved log shows the cause. The exception
            // is then rethrown so the job framework sees the failure.
            sb.append(String.format(ResManager.loadKDString("分发出错，原因：%1$s%2$s。%1$s",
                    "EventDispatchJobHandler_10",
                    "bos-wf-engine", new Object[0]),
                    "\r\n",
                    WfUtils.getExceptionStacktrace(e)));
            throw e;
        } finally {
            // Elapsed time covers everything from before the payload was restored.
            long end = System.currentTimeMillis();
            sb.append(ResManager.loadKDString("耗时", "EventDispatchJobHandler_24",
                    "bos-wf-engine", new Object[0]))
                    .append(end - begin).append("ms。");
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * 数据拆分 条件：需要配置拆分方式且选择数据拆分
     *
     * @param eventAuxiliary
     * @param subscription
     * @param srcJobId
     * @param json
     * @param sb
     * @param rootEvtInstId
     * @param eventBizKey
     * @param eventBizKeyLineInfo
     * @param payload
     * @return List<EvtJobEntity>
     */
    @SuppressWarnings("unchecked")
    private List<EvtJobEntity> createEvtJobs(String srcLang, IEventAuxiliary eventAuxiliary, Map<String, Object> subscription, Long srcJobId,
                                             String json, StringBuilder sb, Long rootEvtInstId, String eventBizKey,
                                             String eventBizKeyLineInfo, Map<String, Object> payload, Map<String, String> appMap,
                                             JSONObject jsonObject) {
        // Splitting applies only when the execution strategy is "1". Any other value, null
        // included, returns null so execute creates one job.
        String executionStrategy = (String) subscription.get(EXECUTIONSTRATEGY);
        // 执行策略为逐条拆分
        if (!("1".equalsIgnoreCase(executionStrategy))) {
            return null;
        }
        // jsonEvent类型为自定义事件
        boolean isCostom = "jsonEvent".equals((String) payload.get("eventType"));
        // 默认按业务标识拆分
        String splitType = BUSINESSKEY;
        List<String> businesskeys = new ArrayList<>();
        int splitSize = 100;
        // 没维护采用默认的
        String eventsplitconf = (String) subscription.get(EVENTSPLITCONF);
        // Without a split config the defaults stay: size 100, split by business key.
        if (WfUtils.isNotEmpty(eventsplitconf)) {
            Map<String, Object> eventsplitconfMap = SerializationUtils.fromJsonString(eventsplitconf, Map.class);
            String size = (String) eventsplitconfMap.get(SPLITSIZE);
            if (WfUtils.isNotEmpty(size) && matchPattern(SPLITSIZE_REGULAR, size)) {
                splitSize = Integer.parseInt(size);
            }
            // 如果是自定义事件，则取对应的splittype，如果不是，则默认按业务标识拆分
            if (isCostom) {
                String type = (String) eventsplitconfMap.get(SPLITTYPE);
                String word = (String) eventsplitconfMap.get(SPLITWORD);
                // For custom events, split type "eventparam" with a non-empty split word makes
                // that word the JSON field from which keys are read and to which each batch is
                // written back.
                if ("eventparam".equalsIgnoreCase(type) && WfUtils.isNotEmpty(word)) {
                    splitType = word;
                }
            }
        }
        if (isCostom) {
            sb.append(String.format(
                    ResManager.loadKDString("事件拆分，自定义事件，job-%1$s-splitType-%2$s",
                            "EventDispatchJobHandler_28",
                            "bos-wf-engine", new Object[0]),
                    srcJobId, splitType));
            // buildBks fills businesskeys in place and never leaves it empty.
            buildBks(json, businesskeys, splitType);
        } else {
            sb.append(String.format(
                    ResManager.loadKDString("事件拆分，苍穹事件，job-%s",
                            "EventDispatchJobHandler_29",
                            "bos-wf-engine", new Object[0]),
                    srcJobId));
            // The payload list is used as is; a null list is handled just below.
            businesskeys = (List<String>) payload.get("businesskeys");
        }

        List<EvtJobEntity> evtJobList = new ArrayList<>(0);

        if (businesskeys == null) {
            sb.append(ResManager.loadKDString("事件拆分，传入的pk是null",
                    "EventDispatchJobHandler_30",
                    "bos-wf-engine", new Object[0]));
            return null;
        }

        int size = businesskeys.size();
        // 数量超过拆分大小时才拆分
        if (size >= 2 && size > splitSize) {
            List<List<String>> businesskeysList = new ArrayList<>(0);
            List<String> tem = new ArrayList<>(size);
            // 下标从1开始，便于按拆分大小取模分批
            for (int i = 1; i <= size; i++) {
                String businesskey = businesskeys.get(i - 1);
                tem.add(businesskey);
                if (i % splitSize == 0 || i == size) {
                    List<String> item = new ArrayList<>(0);
                    // The batch is copied before tem is cleared, because tem is reused for the
                    // next batch.
                    item.addAll(tem);
                    businesskeysList.add(item);
                    tem.clear();
                }
            }
            int eventSize = businesskeysList.size();
            sb.append(String.format(ResManager.loadKDString("共分-%s批", "EventDispatchJobHandler_26",
                    "bos-wf-engine", new Object[0]), eventSize));
            for (int i = 0; i < eventSize; i++) {
                sb.append(String.format(
                        ResManager.loadKDString("第-%s批创建job", "EventDispatchJobHandler_27",
                                "bos-wf-engine", new Object[0]),
                        i + 1));
                if (isCostom) {
                    // Each batch rewrites the json so the split field holds only that batch's
                    // keys. The field is replaced, not appended to, on every pass.
                    json = buildJson(json, businesskeysList.get(i), splitType);
                }
                // Each batch gets its own event built from the payload, the batch keys and the
                // rewritten json. Its event id comes from this subscription.
                KDBizEvent event = eventAuxiliary.createBizEvent(payload, businesskeysList.get(i),
                        json);
                event.setEventId(Long.valueOf((subscription.get(EVENTID)).toString()));
                // Passing a null business key lets each batch job keep whatever key
                // getEventJobEntity set from its own event.
                addListIfNotNull(evtJobList,
                        null, createEventJob(srcLang, event, subscription, srcJobId, json, sb,
                                rootEvtInstId, eventBizKey, eventBizKeyLineInfo, payload, appMap, jsonObject));
            }
            // 数据量太小或只有一个时不拆分，由调用方创建一个job
        } else {
            sb.append(String.format(
                    ResManager.loadKDString("事件拆分，传入的pk-size:%s", "EventDispatchJobHandler_31",
                            "bos-wf-engine", new Object[0]),
                    size));
            // Returns null rather than an empty list, so execute falls back to one job per
            // subscription.
            return null;
        }

        // The list can be empty when every batch job was suspended, and execute treats an empty
        // list the same as null.
        return evtJobList;
    }

    /**
     * 判断是否匹配
     *
     * @param patternStr
     * @param value
     * @return boolean 是否匹配
     */
    private boolean matchPattern(String patternStr, String value) {
        // The pattern is compiled on every call. find behaves like a full match here because the
        // pattern is anchored at both ends.
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    /**
     * A null job is skipped. The business key overrides the job's key only when it is non-empty.
     */
    private void addListIfNotNull(List<EvtJobEntity> list, String businessKey, EvtJobEntity job) {
        if (list == null || job == null) {
            return;
        }
        if (WfUtils.isNotEmpty(businessKey)) {
            job.setBusinessKey(businessKey);
        }
        list.add(job);
    }

    /**
     * 拼接自定义事件
     *
     * @param json
     * @param businesskeys 业务标识集合
     * @param splitType 拆分类型
     * @return 拼接后的json
     */
    private String buildJson(String json, List<String> businesskeys, String splitType) {
        // A blank json or an empty key list returns the input unchanged.
        if (json == null || json.trim().equals("") || businesskeys == null
                || businesskeys.isEmpty()) {
            return json;
        }
        // 拆分参数的key是业务标识或者拆分参数，值以逗号拼接
        String businesskeyStr = String.join(",", businesskeys);
        JSONObject obj = JSON.parseObject(json);
        obj.put(splitType, businesskeyStr);
        return obj.toJSONString();
    }

    /**
     * 构建业务主键
     *
     * @param json
     * @param businesskeys
     * @param splitType
     */
    private void buildBks(String json, List<String> businesskeys, String splitType) {
        // A blank json adds nothing here and falls through to the placeholder below.
        if (json == null || json.trim().equals("")) {
            // 默认按业务主键拆分
        } else {
            JSONObject obj = JSON.parseObject(json);
            String businesskey = obj.getString(splitType);
            if (WfUtils.isNotEmpty(businesskey)) {
                if (businesskey.contains(",")) {
                    // Example: "11,,12" gives [11,12] with the empty part dropped. A value without
                    // a comma is added as is.
                    String[] pk = businesskey.split("\\,");
                    for (String p : pk) {
                        if (WfUtils.isNotEmpty(p)) {
                            businesskeys.add(p);
                        }
                    }
                } else {
                    businesskeys.add(businesskey);
                }
            }
        }

        // The placeholder makes the list size 1, so createEvtJobs never splits it.
        if (businesskeys.isEmpty()) {
            businesskeys.add(BUSINESSKEY);
        }

        return;
    }

    private void collectEvtJobs(List<EvtJobEntity> evtJobs) {
        StringBuilder config = new StringBuilder();
        List<IndicatorInfo> infos = new ArrayList<>();
        int len = evtJobs.size();
        for (int i = 0; i < len; i++) {
            EvtJobEntity job = evtJobs.get(i);
            // Each job adds one "serviceId,eventId,subscriptionId;" segment to the current batch
            // string.
            config.append(job.getServiceId()).append(",")
                    .append(job.getEventId()).append(",")
                    .append(job.getSubscriptionId()).append(";");
            // A batch closes once it reaches 600 characters or at the last job, so a batch can
            // pass 600 by one segment. Each indicator's createDate comes from the job that closed
            // the batch.
            if (config.length() >= 600 || i == len - 1) {
                IndicatorInfo info = new IndicatorInfo("businessEventJobByEvent", null);
                info.addToSpecialProperty("evtSubServiceIds", config.toString());
                info.addToSpecialProperty("createDate", job.getCreateDate());
                infos.add(info);
                config = new StringBuilder();
            }
        }
        // All indicators are submitted in a single call after the loop.
        WorkflowDevopsService.create().batchExceutionDataCollection(infos);
    }

    /**
     * 环路检测返回事件层级
     *
     * @param job
     * @param sb
     * @param evtJobMgr
     * @param eventBizKey
     * @param payload
     * @return List<String>
     */
    private List<String> fixJobAndDealEvtCycle(EvtJobEntity job, StringBuilder sb,
                                               EvtJobEntityManager evtJobMgr, String eventBizKey, Map<String, Object> payload) {
        List<String> eventBizKeyLine = new ArrayList<>(16);
        // The chain arrives as a comma-separated string in the payload; a blank value leaves an
        // empty list.
        String eventBizKeyLineStr = (String) payload.get("eventBizkeyLine");
        if (WfUtils.isNotEmpty(eventBizKeyLineStr)) {
            eventBizKeyLine = new ArrayList<>(Arrays.asList(eventBizKeyLineStr.split(",")));
        }
        sb.append(String.format(
                ResManager.loadKDString("从缓存中获取事件链路[%s];", "EventDispatchJobHandler_13",
                        "bos-wf-engine", new Object[0]),
                eventBizKeyLineStr));
        // 根链路依赖的事件traceId
        String srcTraceId = job.getSrcTraceId();
        if (WfUtils.isNotEmpty(srcTraceId)) {
            EvtJobEntity srcJob = null;
            // 通过srcTraceId获取分发job，消费job的srcTraceId和分发job的traceId是一样的
            if (WfUtils.isNotEmpty((job.getSrcJobId()))) {
                srcJob = evtJobMgr.findByTraceId(srcTraceId);
            }
            // 默认使用job的rootJobId作为根事件
            job.setRootEventInstId(job.getRootJobId());

            if (srcJob != null) {
                if (WfUtils.isNotEmpty(srcJob.getRootEventInstId())) {
                    job.setRootEventInstId(srcJob.getRootEventInstId());
                } else {
                    sb.append(ResManager.loadKDString(
                            "srcTrace不为空，但是没有firstEvtInstId，这么稀奇的情况都遇到了，一定要记录场景，暂时使用srcjob的分发job作为firstEvtInst。",
                            "EventDispatchJobHandler_15",
                            "bos-wf-engine", new Object[0]));
                    // A second lookup by srcJobId prefers that job's root event instance and falls
                    // back to its root job id.
                    if (WfUtils.isNotEmpty(job.getSrcJobId()) && (srcJob = evtJobMgr.findBothJobById(job.getSrcJobId())) != null) {
                        // 按srcJobId再查询一次，没有根事件时使用srcJob的rootJobId
                        if (WfUtils.isNotEmpty(srcJob.getRootEventInstId())) {
                            job.setRootEventInstId(srcJob.getRootEventInstId());
                        } else {
                            job.setRootEventInstId(srcJob.getRootJobId());
                        }
                    }
                }
            }
            // An empty chain makes this job the head of the chain.
            if (eventBizKeyLine.isEmpty()) {
                sb.append(String.format(
                        ResManager.loadKDString("job[%s]为源头事件;",
                                "EventDispatchJobHandler_16",
                                "bos-wf-engine", new Object[0]),
                        job.getRootJobId()));
                eventBizKeyLine.add(eventBizKey);
            } else {
                // 判断是否存在业务标志重复
                if (eventBizKeyLine.contains(eventBizKey)) {
                    String infoMsg = String.format(
                            ResManager.loadKDString(
                                    "形成事件风暴，当前事件标志%1$s，事件链%2$s",
                                    "EventDispatchJobHandler_22",
                                    "bos-wf-engine", new Object[0]),
                            eventBizKey, WfUtils.listToString(eventBizKeyLine, ","));
                    job.setExceptionMessage(infoMsg);
                    sb.append(infoMsg);
                    // execute matches this code to stop dispatching, and the same message is also
                    // stored on the job.
                    throw new KDException(
                            new ErrorCode(ERROR_EVENTSHOWERERROR, infoMsg),
                            new Object[]{""});
                }
                eventBizKeyLine.add(eventBizKey);
            }
        } else {
            sb.append(String.format(
                    ResManager.loadKDString(
                            "job[%s]没有srcTraceId，也很稀奇呢，当成起始事件处理。",
                            "EventDispatchJobHandler_23",
                            "bos-wf-engine", new Object[0]),
                    job.getId()));
            // Without a srcTraceId there is no duplicate check. The chain is the payload chain
            // plus this key.
            job.setRootEventInstId(job.getRootJobId());
            eventBizKeyLine.add(eventBizKey);
        }
        return eventBizKeyLine;
    }

    /**
     * Returns null only when the new job was moved to dead letters. Any other created job is
     * returned unsent, and execute sends it with the rest of the batch.
     */
    @SuppressWarnings("unchecked")
    private EvtJobEntity createEventJob(String srcLang, KDBizEvent event, Map<String, Object> subscription, Long srcJobId,
                                        String json, StringBuilder sb, Long rootEvtInstId, String bizKey,
                                        String bizKeyLineInfo, Map<String, Object> payload, Map<String, String> appMap,
                                        JSONObject jsonObject) {
        // 通过上下文传递创建服务job的参数
        EventDispatchContext context = new EventDispatchContext();
        String serviceImpl = (String) subscription.get(SERVICEIMPL);
        // setOperParam may fill the event's variables before the event is stored in the context.
        if (jsonObject != null) {
            setOperParam(event, jsonObject, serviceImpl, payload);
        }
        // 填充EventDispatchContext
        context.setEvent(event);
        context.setJson(json);
        // Ids go through toString and then Long.valueOf, so both Long and String subscription
        // values work.
        context.setSubscriptionId(Long.valueOf((subscription.get(SUBSCRIPTIONID)).toString()));
        context.setSubscriptionConfig(
                (String) subscription.get(SUBSCRIPTIONCONFIG));
        context.setSubscriptionNumber(
                (String) subscription.get(SUBSCRIPTIONNUMBER));
        context.setServiceId(
                Long.valueOf((subscription.get(SERVICEID)).toString()));
        context.setServiceNumber((String) subscription.get(SERVICENUMBER));
        context.setEventBizkeyLine(bizKeyLineInfo);
        context.setErrorNotify((String) subscription.get(ERRORNOTIFY));
        context.setExecutorvalue((String) subscription.get(EXECUTORVALUE));
        context.setErrorStrategy((String) subscription.get(ERRORSTRATEGY));

        // appMap may be null. In that case no sub-app number is set and the suspension check below
        // does nothing.
        String appId = appMap != null ? appMap.get(APPID) : null;
        String appNum = appMap != null ? appMap.get("appNum") : null;
        // 记录应用信息
        sb.append("appId[").append(appId).append("],appNum[").append(appNum).append("]");

        if (WfUtils.isNotEmpty(appNum)) {
            context.setAppNumForSubApp(appNum);
        }
        context.setSrcLang(srcLang);

        // 获取对应的服务job
        StringBuilder param = new StringBuilder();
        // getEventJobEntity picks the handler type and appends the implementation name to param,
        // which is then printed in the trace.
        EvtJobEntity evtJob = getEventJobEntity(
                serviceImpl, context, param);
        evtJob.setSrcJobId(srcJobId);
        evtJob.setRootEventInstId(rootEvtInstId);
        evtJob.setBizKey(bizKey);
        // The current request's trace id is recorded as the source trace. fixJobAndDealEvtCycle
        // looks up source jobs by such trace ids.
        evtJob.setSrcTraceId(RequestContext.get().getTraceId());

        if (WfUtils.isNotEmpty(appNum)) {
            evtJob.setAppNumForSubApp(appNum);
        }

        sb.append(String.format(
                ResManager.loadKDString("满足，创建服务Job【%1$s-%2$d】",
                        "EventDispatchJobHandler_11",
                        "bos-wf-engine", new Object[0]),
                param,
                evtJob.getId()));

        // The resolved app id is written back only when the subscription row has none stored yet.
        if (WfUtils.isEmpty((String) subscription.get(SUBSCRIPAPPID)) && WfUtils.isNotEmpty(appId)) {
            updateEvtSubscription(Long.valueOf(subscription.get(SUBSCRIPTIONID).toString()), appId);
        }

        // 如果订阅对应的应用被禁用则直接挂起
        if (ifSuspendDueToAppDisabled(appNum, appId, sb, evtJob)) {
            return null;
        }

        return evtJob;
    }

    private void updateEvtSubscription(Long id, String appId) {
        String sql = "update  t_evt_subscription set FAPPID = ? where FID = ?";
        // The update runs in a new transaction, so a failure rolls back only this update. The
        // error is logged and not rethrown, so dispatch goes on. end in finally closes the handle
        // in both cases.
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.workflow, sql, new Object[]{appId, id});
        } catch (Exception e) {
            h.markRollback();
            log.warn(String.format("更新订阅[%1$s]的appid失败，失败原因：[%2$s]", id, e.getMessage()));
        } finally {
            h.end();
        }
    }

    private boolean ifSuspendDueToAppDisabled(String appNum, String appId, StringBuilder sb, EvtJobEntity evtJob) {
        // 只有非工作流的应用才需要走判断
        if (appNum != null && appNum.trim().length() > 0
                && !appNum.equalsIgnoreCase("wf")
                && !appNum.equalsIgnoreCase("bec")
                && !appNum.equalsIgnoreCase("wfs")
                && !appNum.equalsIgnoreCase("wftask")
                && !appNum.equalsIgnoreCase("bpm")) {
            try {
                // 获取禁用的应用
                Set<String> disabledSet = ManageServiceHelper.getDisabledAppIds();
                // 应用被禁用只影响新建的job，故只在创建时判断
                if (disabledSet != null && disabledSet.contains(appId)) {
                    String info = String.format(
                            ResManager.loadKDString("因为%s-应用被禁用，直接挂起服务JOB", "EventDispatchJobHandler_25",
                                    "bos-wf-engine", new Object[0]), appId);
                    log.debug(String.format("%s-应用被禁用，直接挂起", appId));
                    WFEngineException e = new WFEngineException("", new Exception(info));
                    e.setType("appDisableSuspend");
                    // 挂起
                    EvtDeadLetterJobEntity deadletterJob = Context.getCommandContext().getEvtJobManager()
                            .moveEvtJobToDeadLetterJob(evtJob, e);
                    // If the move returns nothing, the job is treated as active and is sent
                    // normally.
                    if (deadletterJob == null) {
                        return false;
                    }
                    sb.append(info);
                    log.debug(String.format("直接挂起成功：id:【%s】", deadletterJob.getId()));
                    return true;
                }
            } catch (Throwable exp) {
                // Any Throwable is logged and results in false, so the job is sent normally.
                log.warn(WfUtils.getExceptionStacktrace(exp));
            }

        }
        return false;
    }

    private void setOperParam(KDBizEvent event, JSONObject jsonObject, String serviceImpl, Map<String, Object> payload) {
        try {
            String operateparamsconf = null;
            // For plugin services the parameter config sits inside the "value" JSON string.
            if ("kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler"
                    .equalsIgnoreCase(serviceImpl)) {
                String value = jsonObject.getString("value");
                if (WfUtils.isNotEmpty(value)) {
                    JSONObject valueObject = JSON.parseObject(value);
                    if (valueObject != null) {
                        operateparamsconf = valueObject.getString(OPERATEPARAMSCONF);
                    }
                }
            }

            // For operation services the parameter config sits at the top level of the
            // subscription config.
            if ("kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler"
                    .equalsIgnoreCase(serviceImpl)) {
                operateparamsconf = jsonObject.getString(OPERATEPARAMSCONF);
            }

            if (WfUtils.isEmpty(operateparamsconf)) {
                return;
            }

            String[] operateparamsconfArr = null;
            // Entries are comma-separated and each looks like "[type/key]" or "[type/key/value]".
            // Example: "[0/mode/fast],[1/billno]" gives {"mode":"fast","billno":<payload param
            // billno>}.
            operateparamsconfArr = operateparamsconf.split(",");
            if (operateparamsconfArr == null || operateparamsconfArr.length < 1) {
                return;
            }

            Map<String, Object> operationParamsMap = (Map<String, Object>) payload.get("becEventOperationParams");
            JSONObject paramJson = new JSONObject();
            for (int i = 0; i < operateparamsconfArr.length; i++) {
                String paramsconf = operateparamsconfArr[i];
                // 去掉两边的中括号
                paramsconf = paramsconf.substring(1, paramsconf.length() - 1);
                String[] operateparamArr = paramsconf.split("/");
                if (operateparamArr == null) {
                    continue;
                }

                int length = operateparamArr.length;
                if (length >= 2) {
                    String type = operateparamArr[0];
                    String key = operateparamArr[1];
                    if (type == null || key == null) {
                        continue;
                    }
                    //0 代表string类型
                    if ("0".equalsIgnoreCase(type) && length > 2) {
                        paramJson.put(key, operateparamArr[2]);
                    } else if (operationParamsMap != null) {
                        // 先按原key取，取不到再按小写key取
                        if (operationParamsMap.containsKey(key)) {
                            paramJson.put(key, (String) operationParamsMap.get(key));
                        } else if (operationParamsMap.containsKey(key.toLowerCase())) {
                            paramJson.put(key, (String) operationParamsMap.get(key.toLowerCase()));
                        }
                    }
                }
            }

            // Variables are set only when at least one parameter was resolved; otherwise the
            // event's variables are left untouched.
            if (!paramJson.isEmpty()) {
                event.setVariables(paramJson.toJSONString());
            }
        } catch (Exception se) {
            log.debug("操作参数加载失败。");
        }
    }

    private JSONObject getSubscriptionJson(Map<String, Object> subscription) {
        String impl = (String) subscription.get(SERVICEIMPL);
        // Only plugin and operation services get a parsed config; a null config returns null.
        if ("kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler".equalsIgnoreCase(impl)
                || "kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler"
                .equalsIgnoreCase(impl)) {
            String subscriptionConfig = (String) subscription.get(SUBSCRIPTIONCONFIG);
            if (subscriptionConfig != null) {
                return JSON.parseObject(subscriptionConfig);
            }
        }
        return null;
    }

    private Map<String, String> getAppNumAndId(Map<String, Object> subscription, JSONObject jsonObject) {
        String subscriptionConfig = (String) subscription.get(SUBSCRIPTIONCONFIG);
        String impl = (String) subscription.get(SERVICEIMPL);
        try {
            // 如果是内置服务，走此逻辑
            if ("0".equalsIgnoreCase((String) subscription.get(INNERSERVICE))) {
                String appId = (String) subscription.get(APPID);
                if (appId != null) {
                    return createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
                } else {
                    return null;
                }
            }

            // A null implementation makes the switch throw, and the catch below turns that into
            // null.
            switch (impl) {
                // 扩展插件
                case("kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler"): {
                    // Reuses the JSON already parsed by the caller when one is given.
                    JSONObject jsonObjectPlugin = jsonObject == null ? JSON.parseObject(subscriptionConfig) : jsonObject;
                    if (jsonObjectPlugin != null) {
                        String value = jsonObjectPlugin.getString("value");
                        if (WfUtils.isNotEmpty(value)) {
                            JSONObject valueObject = JSON.parseObject(value);
                            //适配子应用的appid是子应用的appnumber
                            return getAppNumAndIdByAppNum(valueObject.getString("appid"));
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }

                // 操作服务
                case("kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler"): {
                    JSONObject jsonObjectOperation = jsonObject == null ? JSON.parseObject(subscriptionConfig) : jsonObject;
                    if (jsonObjectOperation != null) {
                        String optype = jsonObjectOperation.getString(OPTYPE);
                        String targetentity = jsonObjectOperation.getString("targetentity");
                        // For the "custom" op type, targetentity holds a metadata id that is
                        // converted to an entity number. Otherwise targetentity is the entity
                        // number, with evententity used when it is empty.
                        if ("custom".equalsIgnoreCase(optype)) {
                            return getAppNumAndIdByEntityNumber(MetadataDao.getNumberById(targetentity));
                        } else {
                            return WfUtils.isNotEmpty(targetentity) ? getAppNumAndIdByEntityNumber(targetentity) : getAppNumAndIdByEntityNumber(jsonObjectOperation.getString("evententity"));
                        }
                    } else {
                        return null;
                    }
                }
                // 调用其他微服务
                case("kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler"): {
                    JSONObject jsonObjectMicro = JSON.parseObject(subscriptionConfig);
                    if (jsonObjectMicro != null) {
                        //适配子应用的appid是子应用的appnumber
                        return getAppNumAndIdByAppNum(jsonObjectMicro.getString("appid"));
                    } else {
                        return null;
                    }
                }
                // 执行RPA
                case("kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler"): {
                    String appId = (String) subscription.get(APPID);
                    if (appId != null) {
                        return createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
                    } else {
                        return null;
                    }
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            // Any failure returns null, so the job is still created, just without app info.
            log.warn("服务job获取apppid失败:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    private Map<String, String> getAppNumAndIdByEntityNumber(String entityNumber) {
        // Returns null for an empty entity number or one with no app id in the cache.
        if (WfUtils.isEmpty(entityNumber)) {
            return null;
        }
        String appId = WfCacheHelper.getAppIdByEntityNumber(entityNumber);
        if (WfUtils.isEmpty(appId)) {
            return null;
        }
        return createAppMap(appId, BizAppServiceHelp.getAppNumByAppId(appId));
    }

    private Map<String, String> getAppNumAndIdByAppNum(String appNum) {
        // Returns null for an empty app number or one that does not resolve to an id.
        if (WfUtils.isEmpty(appNum)) {
            return null;
        }
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
        if (WfUtils.isEmpty(appId)) {
            return null;
        }
        return createAppMap(appId, appNum);
    }

    private Map<String, String> createAppMap(String appId, String appNum) {
        // createEventJob reads these two keys back by the same names.
        Map<String, String> appMap = new HashMap<>();
        appMap.put(APPID, appId);
        appMap.put("appNum", appNum);
        return appMap;
    }

    /**
     * 根据eventNumber在数据库中查询订阅，设置缓存
     *
     * @param evtNumber
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> getSubscriptionsFromDb(String evtNumber) {
        StringBuilder sbs = new StringBuilder();
        // The column aliases match the key constants read below. Only rows whose subscription,
        // service and event all have status '1' are returned.
        sbs.append("SELECT ").append("a.fappid subscripAppId, ")
                .append("a.fexecutionstrategy executionStrategy, ")
                .append("a.feventsplitconfig eventsplitconfig, ")
                .append("c.fsource eventSource, ").append("c.fentity eventEntity, ")
                .append("c.ftype optype, ").append("b.fapp appId, ")
                .append("b.finnerservice innerService, ")
                .append("a.fevent eventId, ").append("a.fid subscriptionId, ")
                .append("a.fnumber subscriptionNumber, ")
                .append("a.fserviceconfig subscriptionConfig, ")
                .append("a.fservice serviceId, ").append("b.fimplementation serviceImpl, ")
                .append("a.fservicenumber serviceNumber, ").append("a.ferrorstrategy errorStrategy, ")
                .append("a.ferrornotify errorNotify, ")
                .append("a.fexecutorvalue executorvalue, ").append("a.fexpression expression ")
                .append("FROM ").append("t_evt_subscription a ")
                .append("LEFT JOIN t_evt_service b ON a.FSERVICE = b.fid ")
                .append("LEFT JOIN t_evt_event c ON a.fevent = c.fid ")
                .append("WHERE a.feventnumber = ? ").append("and a.fstatus = '1' ")
                .append("and b.fstatus = '1'")
                .append("and c.fstatus = '1'");
        // 消息类事件不分发给sendMsg服务
        if (MESSAGE_EVENTS.contains(evtNumber)) {
            sbs.append(" and b.fnumber != 'sendMsg' ");
        }
        List<Map<String, Object>> subscriptions = new ArrayList<>();
        // 根据eventNumber查询事件的订阅
        try (DataSet ds = DB.queryDataSet("be.subscription", DBRoute.workflow,
                sbs.toString(), new Object[]{evtNumber})) {
            Row row;
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                row = iter.next();
                Map<String, Object> tmp = new HashMap<>(32);
                // Ids are stored as Long here; after a round trip through the cache they come back
                // as strings.
                tmp.put(EVENTID, row.getLong(EVENTID));
                tmp.put(SUBSCRIPTIONID, row.getLong(SUBSCRIPTIONID));
                tmp.put(SUBSCRIPTIONNUMBER, row.get(SUBSCRIPTIONNUMBER));
                tmp.put(SUBSCRIPTIONCONFIG, row.get(SUBSCRIPTIONCONFIG));
                tmp.put(SERVICEID, row.getLong(SERVICEID));
                tmp.put(SERVICENUMBER, row.get(SERVICENUMBER));
                tmp.put(SERVICEIMPL, row.getString(SERVICEIMPL));
                tmp.put(ERRORNOTIFY, row.get(ERRORNOTIFY));
                tmp.put(ERRORSTRATEGY, row.get(ERRORSTRATEGY));
                tmp.put(EXPRESSION, row.get(EXPRESSION));
                tmp.put(EXECUTORVALUE, row.get(EXECUTORVALUE));

                tmp.put(EVENTSOURCE, row.get(EVENTSOURCE));
                tmp.put(EVENTENTITY, row.get(EVENTENTITY));
                tmp.put(APPID, row.get(APPID));
                tmp.put(OPTYPE, row.get(OPTYPE));
                tmp.put(INNERSERVICE, row.get(INNERSERVICE));

                tmp.put(EXECUTIONSTRATEGY, row.get(EXECUTIONSTRATEGY));
                tmp.put(EVENTSPLITCONF, row.get(EVENTSPLITCONF));

                tmp.put(SUBSCRIPAPPID, row.get(SUBSCRIPAPPID));
                subscriptions.add(tmp);
            }
        }
        // 将数据添加到缓存
        cacheTheList(subscriptions, evtNumber);
        return subscriptions;
    }


    /**
     * 将订阅缓存
     *
     * @param list
     * @param evtNumber
     */
    private void cacheTheList(List<Map<String, Object>> list, String evtNumber) {
        if (list == null || list.size() < 1) {
            return;
        }
        try {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> eventParams = list.get(i);
                for (Map.Entry<String, Object> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    // Each value is flattened under "key-index". Example: subscription 0 with
                    // eventId 123 becomes "eventId-0" → "123", and the index keeps subscriptions
                    // apart.
                    String kkey = String.format("%1$s-%2$s", key, i);
                    // Null values are kept as null entries, and every other value becomes its
                    // string form.
                    map.put(kkey, entry.getValue() == null ? null : entry.getValue().toString());
                }
            }
            if (map.size() > 0) {
                EvtCacheHelper.addCacheSubscriptionMap(evtNumber, map);
            }
        } catch (KDException e) {
            // A cache write failure is only logged; the list from the database is still returned.
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 根据eventNumber从缓存或者数据库中查询订阅
     *
     * @param evtNumber
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> getSubscriptions(String evtNumber) {
        try {
            // 根据eventNumber从缓存中获取事件订阅
            Map<String, String> eventParams = EvtCacheHelper.getCacheSubscriptionMap(evtNumber);
            if (eventParams != null && !eventParams.isEmpty()) {
                Map<String, Map<String, Object>> mapGroup = new HashMap<>(32);
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, String> entry : eventParams.entrySet()) {
                    String key = entry.getKey();
                    // The text after the hyphen is the subscription index. The key names
                    // themselves contain no hyphen, so a split gives exactly two parts.
                    String kkey = key.split("-")[1];
                    // Entries sharing an index are gathered into one map, and every value in it
                    // stays a String.
                    if (mapGroup.containsKey(kkey)) {
                        map = mapGroup.get(kkey);
                    } else {
                        map = new HashMap<>();
                    }
                    map.put(key.split("-")[0], entry.getValue());
                    mapGroup.put(kkey, map);
                }
                if (!mapGroup.isEmpty()) {
                    // The list follows HashMap order, not index order, so the "first" subscription
                    // in execute can differ between a cache hit and a database load.
                    return new ArrayList<>(mapGroup.values());
                }
            }
        } catch (KDException e) {
            // A failing cache read falls back to the database query below.
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
        // 根据eventNumber到数据库中获取事件订阅
        return getSubscriptionsFromDb(evtNumber);
    }

    private EvtJobEntity getEventJobEntity(String impl, EventDispatchContext ctx,
                                           StringBuilder sb) {
        EvtJobManager jobMgr = Context.getCommandContext().getEvtJobManager();
        EvtJobEntity job = null;
        // Maps the implementation name to a service job handler type. Any unlisted implementation
        // gets "execute-ext-event".
        switch (impl) {
            case ("kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-plugin");
                break;
            case ("kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-operation");
                break;
            case ("kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "event-send-message");
                break;
            case ("kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "trigger-http-api");
                break;
            case ("kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "customevent-execute-operation");
                break;
            case ("kd.bos.bec.engine.servicehanler.EventStartProcessJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "event-start-process");
                break;
            case ("kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-microservice");
                break;
            case ("kd.bos.bec.engine.servicehanler.TryCloseBizFlowEventHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "tryCloseBizFlow");
                break;
            case ("kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "event-execute-rpa");
                break;
            case ("kd.bos.bec.engine.servicehanler.UpdateRPAStatusJobHandler"):
                job = jobMgr.createCommonEvtJob(ctx, "update-RPA-status");
                break;
            default:
                job = jobMgr.createCommonEvtJob(ctx, "execute-ext-event");
        }
        // The implementation name goes into the caller's buffer, which is used in the trace.
        sb.append(impl);
        KDBizEvent event = ctx.getEvent();
        // Only entity events carry business keys. The job takes the first key and the entity
        // number, and only when the key list is non-empty.
        if (event instanceof EntityEvent) {
            List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
            String entityNumber = ((EntityEvent) event).getEntityNumber();
            // 设置业务标识
            if (businesskeys != null && !businesskeys.isEmpty()) {
                job.setBusinessKey(businesskeys.get(0));
                job.setEntityNumber(entityNumber);
            }
        }
        // 设置执行标识
        job.setProcessInstanceId(event.getEventId());
        // 从eventDispatchContext传入servcieId
        job.setProcessDefinitionId(ctx.getServiceId());
        // 从eventDispatchContext传入subscriptionId
        job.setExecutionId(ctx.getSubscriptionId());

        return job;
    }
}
