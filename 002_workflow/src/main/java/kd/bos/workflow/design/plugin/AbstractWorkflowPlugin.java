package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the workflow's form plugins: a logger of the plugin's class, the engine's services and
 * the forms the plugin shows.
 */
public abstract class AbstractWorkflowPlugin extends AbstractFormPlugin {

    protected Log logger = LogFactory.getLog(getClass());

    protected TaskService getTaskService() {
        return ServiceFactory.getService(WorkflowService.class).getTaskService();
    }

    protected RuntimeService getRuntimeService() {
        return ServiceFactory.getService(WorkflowService.class).getRuntimeService();
    }

    protected HistoryService getHistoryService() {
        return ServiceFactory.getService(WorkflowService.class).getHistoryService();
    }

    protected RepositoryService getRepositoryService() {
        return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
    }

    /**
     * Shows the form; a form the workflow opens skips the right and licence checks.
     */
    public void showForm(FormShowParameter parameter) {
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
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
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showForm(parameter);
    }
}
