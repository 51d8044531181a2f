/*
 * Returns the WorkflowPositionQuery extension registered under the name "default", looked up
 * through ExtensionFactory. Any exception during the lookup is replaced by a KDBizException with a
 * localized message naming that extension.
 */
package kd.bos.workflow.relservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.workflow.relservice.position.WorkflowPositionQuery;

public class WorkflowUserRelQueryHelper {
    public static WorkflowPositionQuery getPositionQueryProvider() {
        WorkflowPositionQuery workflowPositionQuery = null;
        try {
            workflowPositionQuery = (WorkflowPositionQuery)ExtensionFactory
                .getExtensionFacotry(WorkflowPositionQuery.class).getExtension(getExtName());
            return workflowPositionQuery;
        } catch (Exception ex) {
            throw new KDBizException(
                ResManager.loadKDString("获取名称为%s的岗位查询实现类失败",
                    "WorkflowUserRelQueryHelper_1", "bos-wf-engine", new Object[] {getExtName()}));
        }
    }

    /**
     * This name is used both for the lookup and in the failure message, so the two always match.
     */
    private static String getExtName() {
        return "default";
    }
}
