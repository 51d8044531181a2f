/*
 * Base for job handlers that run a subscribed event service. restoreEventContext turns a job's
 * JSON configuration into an EventDispatchContext and then lets rebuildConfiguration overwrite the
 * subscription settings from t_evt_subscription. changeContext and transferEvtLine read fields
 * that restoreEventContext fills (executorvalue, event, eventBizkeyLine). They respectively switch
 * the request user to the resolved operation executor and cache the event chain for the current
 * trace until the command context closes. setOperationParams copies the event's variables into
 * operation options.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 事件服务任务处理器基类
 *
 */
public abstract class AbstractEventServiceJobHandler extends AbstractJobHandler {

    protected static Log logger = LogFactory.getLog(AbstractEventServiceJobHandler.class);

    /**
     * Keys of the serialized configuration map that restoreEventContext reads.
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
    public static final String SERVICE = "service";
    
    @Override
    public String getType() {
        return null;
    }

    public String getName(){
        return "execute event operation service";
    }

    /**
     * Configuration is a JSON map. A non-empty "entityNumber" in its "event" map yields an
     * EntityEvent carrying businesskeys and operation; otherwise a JsonEvent is built. With empty
     * configuration a blank context, with a null subscription id, goes straight to
     * rebuildConfiguration.
     */
    public EventDispatchContext restoreEventContext(String configuration){
        EventDispatchContext context = new EventDispatchContext();
        if(WfUtils.isNotEmpty(configuration)){
            context = new EventDispatchContext();
            Map<String, Object> tmp = SerializationUtils.fromJsonString(configuration, Map.class);

            context.set_requestContext_((Map<String, String>) tmp.get("_requestContext_"));
            context.setJson((String)tmp.get("json"));
            // These casts require the deserializer to yield Long for the ids; any other numeric
            // type throws ClassCastException.
            context.setSubscriptionId((Long)tmp.get(SUBSCRIPTIONID));
            context.setSubscriptionConfig(getStringVal(tmp.get(SUBSCRIPTIONCONFIG)));
            context.setSubscriptionNumber(getStringVal(tmp.get(SUBSCRIPTIONNUMBER)));
            context.setServiceId((Long)tmp.get(SERVICEID));
            context.setServiceNumber(getStringVal(tmp.get(SERVICENUMBER)));
            // String.valueOf turns an absent key into the text "null" rather than a null
            // reference, though rebuildConfiguration may overwrite errorNotify, errorStrategy and
            // executorvalue afterwards.
            context.setErrorNotify(String.valueOf(tmp.get(ERRORNOTIFY)));
            context.setErrorStrategy(String.valueOf(tmp.get(ERRORSTRATEGY)));
            context.setExecutorvalue(String.valueOf(tmp.get(EXECUTORVALUE)));
            context.setEventBizkeyLine(String.valueOf(tmp.get("eventBizkeyLine")));
            Map<String, Object> eventMap = (Map<String, Object>)tmp.get("event");
            if(eventMap != null){
                String entityNumber = getStringVal(eventMap.get("entityNumber"));
                List<String> businesskeys = (List<String>)eventMap.get("businesskeys");
                Object source = eventMap.get("source");
                Object variables = eventMap.get("variables");
                Long eventId = (Long) eventMap.get("eventId");
                String eventNumber = getStringVal(eventMap.get("eventNumber"));
                if(WfUtils.isNotEmpty(entityNumber)){
                    // The source is stringified the same way, so an event with no source gets
                    // "null" as its source.
                    EntityEvent event = new EntityEvent(String.valueOf(source));
                    event.setEntityNumber(entityNumber);
                    event.setBusinesskeys(businesskeys);
                    event.setOperation(getStringVal(eventMap.get("operation")));
                    event.setEventId(eventId);
                    event.setEventNumber(eventNumber);
                    if(variables != null){
                        event.setVariables(String.valueOf(variables));
                    }
                    context.setEvent(event);

                }else{
                    JsonEvent event = new JsonEvent(String.valueOf(source));
                    event.setEventId(eventId);
                    event.setEventNumber(eventNumber);
                    if(variables != null){
                        event.setVariables(String.valueOf(variables));
                    }
                    context.setEvent(event);
                }

            }
        }
        return rebuildConfiguration(context);
    }

    /**
     * The stored executorvalue is the receiver expression. Business keys come from the
     * EntityEvent, or else are parsed from the configuration's "json" text by buildBusinesskeys.
     */
    public void changeContext(String configuration, EventDispatchContext edContext){
        String executorvalue = edContext.getExecutorvalue();
        String receiver = executorvalue;
        KDBizEvent event = edContext.getEvent();
        List<String> businesskeys = new ArrayList<>();
        String entityNumber = "";
        if (event instanceof EntityEvent){
            EntityEvent entityEvent = (EntityEvent) event;
            entityNumber = entityEvent.getEntityNumber();
            businesskeys = entityEvent.getBusinesskeys();
        } else {
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            String json = (String) payload.get("json");
            buildBusinesskeys(json, businesskeys);
        }
        Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber, edContext);
        // Only the first business key's list and its first participant are used. Without a
        // participant the request context is left unchanged.
        List<Long> participantList = participantMap.get(businesskeys.get(0)); //生成的参与者为一个,所以此处取第一个
        if (participantList != null && !participantList.isEmpty()) {
            Long participant = participantList.get(0);
            List<Long> userEnable = new ArrayList<>();
            userEnable.add(participant);
            // isUserEnable answers with a map keyed by user id; a false value for the participant
            // aborts with a KDException that carries the configuration.
            if(!(Boolean)UserServiceHelper.isUserEnable(userEnable).get(participant)){
                throw new KDException(new ErrorCode("bos.wf.Event.AbstractEventServiceJobHandler.error", ResManager.loadKDString("操作执行人解析失败。", "AbstractEventServiceJobHandler_1", "bos-wf-engine", new Object[0])),
                new Object[]{configuration});
            }
        }
        if (participantList != null && !participantList.isEmpty()) {
            Long participant = participantList.get(0);
            // The payload is parsed again from the configuration string and only "userId" in its
            // "_requestContext_" map is replaced. The whole payload is then re-serialized for
            // WfUtils.restoreRequestContext.
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            Map context = (Map)payload.get("_requestContext_");
            context.put("userId", participant.toString());
            payload.put("_requestContext_", context);
            JSONObject json = new JSONObject(payload);
            WfUtils.restoreRequestContext(json.toString());
        }
    }

	/**
	 * Looks up the subscription by id. If a row exists its fservice must equal the context's
	 * service id, otherwise activation fails. The id, config, number, notify, executor and
	 * strategy fields are then taken from the row. With no row the context comes back unchanged.
	 */
	public static EventDispatchContext rebuildConfiguration(EventDispatchContext edContext) {
		StringBuilder sbs = new StringBuilder();
		sbs.append("SELECT ").append("fid, ").append("fnumber, ").append("fserviceconfig, ").append("ferrorstrategy, ")
				.append("ferrornotify, ").append("fexecutorvalue, ").append("fservice ").append("from ")
				.append("t_evt_subscription ").append("where fid = ? ");
		try (DataSet ds = DB.queryDataSet("be.subscription", DBRoute.workflow, sbs.toString(),
				new Object[] { edContext.getSubscriptionId() });) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				// Compared as primitive longs, so for example stored 100 and context 100 match
				// even when the two Long objects differ.
				if (((Long) row.get("fservice")).longValue() != edContext.getServiceId().longValue()) {
					throw new KDException(WFErrorCode.bizEventError(), new Object[] {
							String.format(ResManager.loadKDString("服务发生改变，无法激活。",
									"AbstractEventServiceJobHandler_0", "bos-wf-engine", new Object[0])) });
				}
				edContext.setSubscriptionId(row.getLong("fid"));
				edContext.setSubscriptionConfig((String) row.get("fserviceconfig"));
				edContext.setSubscriptionNumber((String) row.get("fnumber"));
				edContext.setErrorNotify((String) row.get("ferrornotify"));
				edContext.setExecutorvalue((String) row.get("fexecutorvalue"));
				edContext.setErrorStrategy((String) row.get("ferrorstrategy"));
			}
		}
		return edContext;
	}

    /**
     * Appends progress text to sb. For a non-empty chain such as "a,b" it stores ["a","b"] under
     * the current trace id. If the line is empty, only "null or empty。" is added.
     */
    public void transferEvtLine(EvtJobEntity job, CommandContext commandContext,
			StringBuilder sb, EventDispatchContext edContext) {
		String eventBizKeyLine = edContext.getEventBizkeyLine();
		// 将源事件链路推至执行service的微服务
		sb.append(String.format(
				ResManager.loadKDString("获取job[%s]的事件链路", "AbstractEventServiceJobHandler_2", "bos-wf-engine",
						new Object[0]),
				job.getId()));
		if (WfUtils.isNotEmpty(eventBizKeyLine)) {
			String[] eventBizKey = eventBizKeyLine.split(",");
			// The trace id is captured in a local, so the listener removes exactly the key that
			// was set.
			String traceId = RequestContext.get().getTraceId();
			sb.append(String.format(ResManager.loadKDString("%1$s,并设置trace[%2$s]的事件链路为[%3$s]",
					"AbstractEventServiceJobHandler_3", "bos-wf-engine", new Object[0]), eventBizKeyLine, traceId,
					eventBizKeyLine));
			EvtCacheHelper.setSourceEvtsByTrace(traceId, eventBizKey);
			// 将源事件的次序在执行结束之后删除
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("event shower") {

				@Override
				public void closed(CommandContext commandContext) {
					super.closed(commandContext);
					EvtCacheHelper.removeSourceEvtsByTrace(traceId);
				}

				@Override
				public void closeFailure(CommandContext commandContext) {
					super.closed(commandContext);
					EvtCacheHelper.removeSourceEvtsByTrace(traceId);
				}
			});
		} else {
			sb.append("null or empty。");
		}
	}
    
    /**
     * Each entry of the event's "variables" JSON becomes an option variable. A null configuration,
     * or an event without variables, sets nothing. Any exception is swallowed with an info log, so
     * options may end up with none or only part of the variables.
     */
    protected static void setOperationParams(String configuration, OperateOption options){
        try {
            if (configuration == null) {
                return;
            }
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            Map<String, Object> event = (Map) payload.get("event");
            String operationParams = null;
            if (event != null) {
                operationParams = (String) event.get("variables");
                if (operationParams == null) {
                    return;
                }
            }
            Map<String, String> paramMap = SerializationUtils.fromJsonString(operationParams, Map.class);
            if (paramMap != null) {
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    options.setVariableValue(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception se) {
            logger.info("操作参数解析失败。");
        }
    }
}
