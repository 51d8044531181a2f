// Plain stand-in: the job that would record which base data the process models refer to; it
// records none and reports that it initialised nothing.
package kd.bos.workflow.bpmn.model.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Initialises the records of the base data that process models refer to.
 */
public class BaseDataRefRecordInitTask extends AbstractTask {

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        data.put("success", 0);
        data.put("failed", 0);
        feedbackCustomdata(data);
    }
}
