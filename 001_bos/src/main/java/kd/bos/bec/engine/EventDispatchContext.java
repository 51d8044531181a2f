/*
 * Holds everything one subscription's service job needs, and turns it into the payload map that
 * the job stores. Setters fill the fields one at a time, and toMap copies them under fixed keys.
 * The event is nested as a map of its own, and only an EntityEvent adds the entity keys. The
 * request context and srcLang are not written by toMap: EvtJobManager.createCommonEvtJob dumps the
 * current request context itself, and puts srcLang into that dump when it is set.
 */
package kd.bos.bec.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;

/**
 * The context of one subscription's service job: the event, its subscription and service, and
 * how failures are handled.
 */
public class EventDispatchContext {

    /**
     * Not written by toMap; its accessors are named after the payload key "_requestContext_",
     * under which createCommonEvtJob stores the dumped request context.
     */
    private Map<String, String> requestContext;
    private KDBizEvent event;
    private String json;
    private Long subscriptionId;
    private String subscriptionConfig;
    private String subscriptionNumber;
    private Long serviceId;
    private String serviceNumber;
    private String errorNotify;
    private String errorStrategy;
    private String executorvalue;
    private String eventBizkeyLine;
    private String appNumForSubApp;
    /**
     * Not in toMap's output; createCommonEvtJob copies it into the job's request context under
     * "srcLang" when it is non-null.
     */
    private String srcLang;

    public Map<String, String> get_requestContext_() {
        return requestContext;
    }

    public void set_requestContext_(Map<String, String> requestContext) {
        this.requestContext = requestContext;
    }

    public KDBizEvent getEvent() {
        return event;
    }

    public void setEvent(KDBizEvent event) {
        this.event = event;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionConfig() {
        return subscriptionConfig;
    }

    public void setSubscriptionConfig(String subscriptionConfig) {
        this.subscriptionConfig = subscriptionConfig;
    }

    public String getSubscriptionNumber() {
        return subscriptionNumber;
    }

    public void setSubscriptionNumber(String subscriptionNumber) {
        this.subscriptionNumber = subscriptionNumber;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getErrorNotify() {
        return errorNotify;
    }

    public void setErrorNotify(String errorNotify) {
        this.errorNotify = errorNotify;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public void setErrorStrategy(String errorStrategy) {
        this.errorStrategy = errorStrategy;
    }

    public String getExecutorvalue() {
        return executorvalue;
    }

    public void setExecutorvalue(String executorvalue) {
        this.executorvalue = executorvalue;
    }

    public String getEventBizkeyLine() {
        return eventBizkeyLine;
    }

    public void setEventBizkeyLine(String eventBizkeyLine) {
        this.eventBizkeyLine = eventBizkeyLine;
    }

    public String getAppNumForSubApp() {
        return appNumForSubApp;
    }

    public void setAppNumForSubApp(String appNumForSubApp) {
        this.appNumForSubApp = appNumForSubApp;
    }

    public String getSrcLang() {
        return srcLang;
    }

    public void setSrcLang(String srcLang) {
        this.srcLang = srcLang;
    }

    /**
     * The context as a service job's payload, in the keys the service handlers read it back by.
     */
    public Map<String, Object> toMap() {
        // A HashMap keeps null values, so every key below is present in the payload even when its
        // field was never set.
        Map<String, Object> map = new HashMap<>();
        map.put("json", json);
        map.put("subscriptionId", subscriptionId);
        map.put("subscriptionConfig", subscriptionConfig);
        map.put("subscriptionNumber", subscriptionNumber);
        map.put("serviceId", serviceId);
        map.put("serviceNumber", serviceNumber);
        map.put("errorNotify", errorNotify);
        map.put("errorStrategy", errorStrategy);
        map.put("executorvalue", executorvalue);
        map.put("eventBizkeyLine", eventBizkeyLine);
        map.put("appNumForSubApp", appNumForSubApp);
        // With no event set, the payload has no "event" key at all rather than an empty map.
        if (event != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("source", event.getSource());
            eventMap.put("variables", event.getVariables());
            eventMap.put("eventId", event.getEventId());
            eventMap.put("eventNumber", event.getEventNumber());
            // For example, an EntityEvent yields seven keys under "event" (source, variables,
            // eventId, eventNumber, entityNumber, businesskeys, operation), while any other
            // KDBizEvent yields only the first four.
            if (event instanceof EntityEvent) {
                eventMap.put("entityNumber", ((EntityEvent) event).getEntityNumber());
                eventMap.put("businesskeys", ((EntityEvent) event).getBusinesskeys());
                eventMap.put("operation", ((EntityEvent) event).getOperation());
            }
            map.put("event", eventMap);
        }
        return map;
    }
}
