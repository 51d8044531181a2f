package kd.bos.workflow.design.plugin;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the workflow's form plugins: a logger of the plugin's class and the engine's services.
 */
public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {

    protected Log logger = LogFactory.getLog(getClass());

    protected TaskService getTaskService() {
        return ServiceFactory.getService(WorkflowService.class).getTaskService();
    }

    protected RepositoryService getRepositoryService() {
        return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
    }

    /**
     * Whether the current user may act on data of the organization.
     */
    protected boolean canDoOperation(Long orgId) {
        return WfAdminUtil.canDoOperation(Long.parseLong(RequestContext.get().getUserId()), orgId);
    }

    protected RuntimeService getRuntimeService() {
        return ServiceFactory.getService(WorkflowService.class).getRuntimeService();
    }

    protected HistoryService getHistoryService() {
        return ServiceFactory.getService(WorkflowService.class).getHistoryService();
    }

    protected ManagementService getManagementService() {
        return ServiceFactory.getService(WorkflowService.class).getManagementService();
    }
}
