/*
 * Wraps a due job and reads its repeat-run setting out of the handler configuration string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;

public class JobEntityImpl extends AbstractJobEntityImpl implements JobEntity {

    public JobEntityImpl() {
        super();
    }

    public JobEntityImpl(String dynObjTypeName) {
        super(dynObjTypeName);
    }

    public JobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The "repeatJob" setting of the payload ({"lockKey": ..., "strategy": ...}), if any.
     */
    @Override
    public RepeatJobModel getRepeatJobModel() {
        String configuration = getJobHandlerConfiguration();
        // An empty configuration has no repeat setting, and returning early skips parsing it.
        if (WfUtils.isEmpty(configuration)) {
            return null;
        }
        Object repeat = SerializationUtils.fromJsonString(configuration, Map.class).get("repeatJob");
        if (!(repeat instanceof Map)) {
            // A missing entry also yields null, and so does an entry that is not a JSON object,
            // such as a plain string.
            return null;
        }
        Map<?, ?> model = (Map<?, ?>) repeat;
        Object strategy = model.get("strategy");
        // A missing strategy stays null, while a present one has to name a JobLockedStrategy
        // constant exactly or valueOf throws IllegalArgumentException. For example,
        // {"repeatJob":{"lockKey":"k"}} gives a model with key k and no strategy.
        return new RepeatJobModel((String) model.get("lockKey"),
                strategy == null ? null : RepeatJobModel.JobLockedStrategy.valueOf(String.valueOf(strategy)));
    }
}
