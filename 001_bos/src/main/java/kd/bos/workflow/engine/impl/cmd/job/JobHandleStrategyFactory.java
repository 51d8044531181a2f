package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.bec.engine.consumer.LocalEvtJobHandleStrategy;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Picks the strategy for a job by where it is stored and its type: "event" jobs belong to the
 * business event centre, the others to the workflow; jobs of this node's database are local.
 */
public class JobHandleStrategyFactory {

    private static final String EVENT = "event";

    private JobHandleStrategyFactory() {
    }

    /**
     * The database route key of a job's source; a job with no source is local.
     */
    public static String getDBRouteKey(String source) {
        // A null or empty source maps to the workflow route key; any other key is kept as it is.
        return source == null || source.isEmpty() ? DBRoute.workflow.getRouteKey() : source;
    }

    public static JobHandleStrategy getJobHandleStrategy(String source, String jobType) {
        String routeKey = getDBRouteKey(source);
        JobHandleStrategy strategy;
        // A source naming the workflow database itself is local too, the same as no source.
        if (DBRoute.workflow.getRouteKey().equals(routeKey)) {
            strategy = getLocalJobHandleStrategy(jobType);
        } else {
            strategy = EVENT.equals(jobType) ? new DistributeEvtJobHandleStrategy() : new DistributeJobHandleStrategy();
            // The remote strategies get the configuration here; the local ones get it in
            // getLocalJobHandleStrategy.
            strategy.setProcessEngineConfiguration(Context.getProcessEngineConfiguration());
        }
        // Every strategy is given its route key, even the local one that ignores it.
        strategy.setSource(routeKey);
        return strategy;
    }

    public static ILocalJobHandleStrategy getLocalJobHandleStrategy(String jobType) {
        // Job type "event" picks the event strategy; any other type, null included, picks the
        // workflow one.
        ILocalJobHandleStrategy strategy = EVENT.equals(jobType) ? new LocalEvtJobHandleStrategy()
                : new LocalJobHandleStrategy();
        strategy.setProcessEngineConfiguration(Context.getProcessEngineConfiguration());
        return strategy;
    }
}
