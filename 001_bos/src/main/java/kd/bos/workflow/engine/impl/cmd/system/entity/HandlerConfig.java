package kd.bos.workflow.engine.impl.cmd.system.entity;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

/**
 * A job's payload, read for who and what it runs for.
 */
public class HandlerConfig {

    private final Map<?, ?> payload;

    private HandlerConfig(Map<?, ?> payload) {
        this.payload = payload;
    }

    public static HandlerConfig build(AbstractJobEntity job) {
        String configuration = job.getJobHandlerConfiguration();
        // A payload that is empty or not a JSON object is kept as null, so acquireInitiator gives
        // null instead of failing to parse it.
        return new HandlerConfig(WfUtils.isEmpty(configuration) || !configuration.trim().startsWith("{") ? null
                : SerializationUtils.fromJsonString(configuration, Map.class));
    }

    /**
     * The user the job runs for: the user of its saved request context.
     */
    public Long acquireInitiator() {
        Object context = payload == null ? null : payload.get("_requestContext_");
        // A context that is not a map, or that has no userId, gives null.
        Object userId = context instanceof Map ? ((Map<?, ?>) context).get("userId") : null;
        return userId == null ? null : WfUtils.normalizeId(String.valueOf(userId));
    }
}
