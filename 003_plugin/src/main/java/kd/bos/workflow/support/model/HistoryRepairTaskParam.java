package kd.bos.workflow.support.model;

import java.util.Map;

/**
 * How a repair of history data runs: how many rows one round repairs, how many rounds at most,
 * and the values the rows must have (field to value).
 */
public class HistoryRepairTaskParam {

    /**
     * Most rows one round repairs.
     */
    private int limitSize;
    /**
     * Most rounds; 0 runs none.
     */
    private int times;
    /**
     * Null adds no condition.
     */
    private Map<String, Object> require;

    public int getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(int limitSize) {
        this.limitSize = limitSize;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public Map<String, Object> getRequire() {
        return require;
    }

    public void setRequire(Map<String, Object> require) {
        this.require = require;
    }
}
