// Stand-in for the host platform's scheduler behind JobDispatcher: it keeps the jobs it is given, in
// order, so a caller can read and run them. Stand-in internals, not a platform class.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JobDispatcherImpl implements JobDispatcher {

    private final List<JobInfo> dispatched = Collections.synchronizedList(new ArrayList<>());

    @Override
    public JobDispatchBatchResult dispatchBatch(JobInfo[] jobInfos) {
        dispatched.addAll(Arrays.asList(jobInfos));
        return new JobDispatchBatchResult();
    }

    /** The jobs dispatched so far. */
    public List<JobInfo> getDispatched() {
        return new ArrayList<>(dispatched);
    }
}
