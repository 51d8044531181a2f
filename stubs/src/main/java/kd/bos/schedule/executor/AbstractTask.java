// Stand-in for the host platform's base of tasks run by the scheduler: the task feeds back its
// progress and custom data, which the runner reads, and looks whether it was asked to stop.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private volatile boolean stopRequested;
    private int progress;
    private String progressDesc;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public boolean isStop() {
        return stopRequested;
    }

    /** Ends the task where it stands. */
    public void stop() {
        throw new KDException(new ErrorCode("bos.schedule.taskStopped", "The task was stopped."));
    }

    /** Stand-in internals: asks the running task to stop. */
    public void requestStop() {
        stopRequested = true;
    }

    /** Stand-in internals: the last progress fed back, in percent. */
    public int getProgress() {
        return progress;
    }

    /** Stand-in internals: the text of the last progress fed back. */
    public String getProgressDesc() {
        return progressDesc;
    }

    /** Stand-in internals: the custom data fed back, or null. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
