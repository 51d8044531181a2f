/*
 * Runs as a scheduled job that abandons the given instances one at a time through the management
 * service. Progress is reported before each instance, successes are counted and failures are
 * collected. Both results are sent back once, through feedbackCustomdata, after the loop.
 */
package kd.bos.workflow.monitor.plugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.pojo.ErrorAbandonProcess;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The job that abandons the process instances of the monitor in batch ("proInstanceIds"), for the
 * administrator's cause ("msg"); it hands back how many were abandoned ("successCount") and those
 * that could not be ("errorAbandonProcesses").
 */
public class BatchAbandonTask extends AbstractTask {

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        List<Long> procInstIds = (List<Long>) params.get("proInstanceIds");
        ILocaleString cause = (ILocaleString) params.get("msg");
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        int successCount = 0;
        List<ErrorAbandonProcess> errors = new ArrayList<>();
        for (int i = 0; i < procInstIds.size(); i++) {
            Long procInstId = procInstIds.get(i);
            // Progress is the share finished before this instance, by integer division, so 4 ids
            // report 0, 25, 50 and 75 and never 100. An empty list never enters the loop, so it
            // never divides by zero.
            feedbackProgress(100 * i / procInstIds.size(), String.valueOf(procInstId), null);
            try {
                service.getManagementService().abandonProcessInstance(procInstId, cause);
                successCount++;
            } catch (KDException e) {
                ErrorAbandonProcess error = new ErrorAbandonProcess();
                error.setProcessInstanceId(procInstId);
                error.setMessage(e.getMessage());
                errors.add(error);
            }
        }
        // The keys match the fields of ErrorAbandonVo, successCount and errorAbandonProcesses.
        Map<String, Object> data = new HashMap<>();
        data.put("successCount", successCount);
        data.put("errorAbandonProcesses", errors);
        feedbackCustomdata(data);
    }
}
