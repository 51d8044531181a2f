package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.Map;

/**
 * A plugin of the approval pages, called by the name of its method at the page's extension points.
 */
public interface IApprovalSubPlugin {

    /**
     * Closes the approval page once its task was submitted; whether it did.
     */
    Boolean executeClosePageAfterSubmitTask(boolean isPCShow, Map<String, Object> customParams);
}
