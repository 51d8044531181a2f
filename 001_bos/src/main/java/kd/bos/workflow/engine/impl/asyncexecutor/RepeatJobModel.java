package kd.bos.workflow.engine.impl.asyncexecutor;

/**
 * How jobs that lock the same business key are run: a later one is discarded, waits its turn
 * (serial) or waits for the lock.
 */
public class RepeatJobModel {

    /**
     * Applies to a job whose lock key is held by another job.
     */
    public enum JobLockedStrategy {
        DISCARD, SERIAL, WAIT
    }

    /**
     * Jobs with equal keys count as repeats of one another.
     */
    private final String lockKey;
    private final JobLockedStrategy repeatJobStrategy;

    public RepeatJobModel(String lockKey, JobLockedStrategy repeatJobStrategy) {
        this.lockKey = lockKey;
        this.repeatJobStrategy = repeatJobStrategy;
    }

    public String getLockKey() {
        return lockKey;
    }

    public JobLockedStrategy getRepeatJobStrategy() {
        return repeatJobStrategy;
    }
}
