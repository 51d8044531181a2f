package kd.bos.servicehelper.workflow;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The platform's client of the workflow service for pages.
 */
public class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    /**
     * Shows, from the page, the flowchart of the bill's latest process.
     */
    public static void viewFlowchartWithEntityNumber(String pageId, String entityNumber, String businessKey) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        Long procInstId = ServiceFactory.getService(WorkflowService.class).getRuntimeService()
                .getProcInstIdByBusKey(businessKey);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("procInstId", String.valueOf(procInstId));
        parameter.setClientParam("procInstId", String.valueOf(procInstId));
        ViewFlowchartUtil.showFlowchart(view, parameter);
    }
}
