package kd.bos.servicehelper.workflow;

import java.util.HashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The platform's client of the workflow service for pages.
 */
public class WorkflowServiceHelper {

    /**
     * Only static members; never instantiated.
     */
    private WorkflowServiceHelper() {
    }

    /**
     * Shows, from the page, the flowchart of the bill's latest process.
     */
    public static void viewFlowchartWithEntityNumber(String pageId, String entityNumber, String businessKey) {
        // The page must be held by the current session.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        // The instance is found by the business key alone. A null id is passed on as the text
        // "null".
        Long procInstId = ServiceFactory.getService(WorkflowService.class).getRuntimeService()
                .getProcInstIdByBusKey(businessKey);
        FormShowParameter parameter = new FormShowParameter();
        // The id is set both as a custom and as a client parameter of the flowchart form.
        parameter.setCustomParam("procInstId", String.valueOf(procInstId));
        parameter.setClientParam("procInstId", String.valueOf(procInstId));
        ViewFlowchartUtil.showFlowchart(view, parameter);
    }

    /**
     * A new comment for a page to fill and add.
     */
    public static Comment createNewComment() {
        // A new, unsaved comment. It is written only through addComment.
        return new CommentEntityImpl();
    }

    /**
     * Writes the comment a page left on a task.
     */
    public static void addComment(Comment comment) {
        // The empty map means the comment is written with no attachments.
        ServiceFactory.getService(WorkflowService.class).getTaskService().addCommentWithAttachment(comment,
                new HashMap<>());
    }

    /**
     * Completes the task for the user with the decision and the message.
     */
    public static void completeTask(Long taskId, Long userId, String decisionNumber, String auditMessage) {
        // The empty map passes no further parameters.
        ServiceFactory.getService(WorkflowService.class).completeTaskForNewPage(taskId, userId, decisionNumber,
                auditMessage, new HashMap<>());
    }
}
