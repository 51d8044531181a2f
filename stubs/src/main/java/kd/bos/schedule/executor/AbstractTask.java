// Stand-in for the host platform's base of tasks run by the scheduler: the runner reads the custom
// data the task feeds back; nobody asks a task to stop here.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private Map<String, Object> customData;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        // the progress is not shown here
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public boolean isStop() {
        return false;
    }

    /** Ends the task where it stands. */
    public void stop() {
        throw new KDException(new ErrorCode("bos.schedule.taskStopped", "The task was stopped."));
    }

    /** Stand-in internals: the custom data fed back, or null. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
