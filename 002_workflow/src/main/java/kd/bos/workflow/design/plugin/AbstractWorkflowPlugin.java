package kd.bos.workflow.design.plugin;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the workflow's form plugins: a logger of the plugin's class, the engine's services and
 * the forms the plugin shows.
 */
public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {

    /**
     * getClass() is the runtime subclass, so log lines carry the concrete plugin's name.
     */
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * The services are looked up again on every call; none is cached.
     */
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
        // The user id is held as a String. A value that is not a number throws
        // NumberFormatException.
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

    /**
     * Shows the form; a form the workflow opens skips the right check.
     */
    public void showForm(FormShowParameter parameter) {
        // Every form shown through this class comes here, including the modal overload below and
        // the configure panels' showForm, so none of them gets the right check.
        parameter.setHasRight(true);
        getView().showForm(parameter);
    }

    /**
     * Shows the form as a modal dialog with the caption and the parameters; this plugin is told
     * when it closes, under the action id.
     */
    public void showForm(String formId, String actionId, String caption, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        // The close event comes back to this plugin, and actionId tells which form closed.
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showForm(parameter);
    }
}
