package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * What to do when a job fails, as its payload's "errorHandler" says ({"strategy": "retry" or
 * "terminate", "interval": n, "calType": Calendar field}): retry after the interval, or
 * terminate the process.
 */
public class ErrorHandlerStrategy {

    public static final String TERMINATE = "terminate";

    private final String strategy;
    private final int intervalVal;
    private final int calType;

    public ErrorHandlerStrategy(String strategy, int intervalVal, int calType) {
        this.strategy = strategy;
        this.intervalVal = intervalVal;
        this.calType = calType;
    }

    /**
     * The job's strategy, or null when its payload has none.
     */
    public static ErrorHandlerStrategy of(ExecuteJob job) {
        String configuration = job.getJobHandlerConfiguration();
        // A payload that does not start with "{" has no strategy.
        if (WfUtils.isEmpty(configuration) || !configuration.trim().startsWith("{")) {
            return null;
        }
        Object handler = SerializationUtils.fromJsonString(configuration, Map.class).get("errorHandler");
        // A missing errorHandler, or one that is not a JSON object, also gives null.
        if (!(handler instanceof Map)) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) handler;
        // A missing strategy stays null, which isTerminate treats as not terminate; a strategy
        // that is not a string fails the cast.
        return new ErrorHandlerStrategy((String) map.get("strategy"), number(map.get("interval")),
                number(map.get("calType")));
    }

    private static int number(Object value) {
        // For example, 5 or 5.9 gives 5, while "5" as text or a missing value gives -1.
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    public boolean isTerminate() {
        // Only exactly "terminate" counts; null or any other value does not.
        return TERMINATE.equals(strategy);
    }

    /**
     * The wait before a retry, or -1 for the engine's default.
     */
    public int getIntervalVal() {
        return intervalVal;
    }

    /**
     * The Calendar field of the wait, or -1 for minutes.
     */
    public int getCalType() {
        return calType;
    }
}
