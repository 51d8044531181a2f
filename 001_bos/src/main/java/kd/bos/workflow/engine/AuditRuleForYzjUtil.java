package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The voting rules of Yunzhijia countersign nodes.
 */
public class AuditRuleForYzjUtil {

    private AuditRuleForYzjUtil() {
    }

    /**
     * Whether the approvals the members gave so far (comments grouped under the parent task)
     * already settle the node, so a further member need not countersign: one approval for
     * "passByOne", an approving share of the members reaching the vote percentage for
     * "voteOnProportion"; "oneVoteVeto" needs every member.
     */
    public static boolean isAutoAuditForNoNeedCountersign(DelegateExecution execution, YunzhijiaTask yzjTask,
            int userCount, CommandContext commandContext, Long parentTaskId) {
        int approvals = 0;
        // Every approving comment of the group is counted, not distinct members, so one member
        // approving twice counts as two.
        for (DynamicObject comment : QueryServiceHelper.query("wf_hicomment", "decisiontype", new QFilter[] {
            new QFilter("groupid", "=", String.valueOf(parentTaskId)) })) {
            if ("approve".equals(comment.getString("decisiontype"))) {
                approvals++;
            }
        }
        if ("passByOne".equals(yzjTask.getBusinessModel())) {
            return approvals > 0;
        }
        if ("voteOnProportion".equals(yzjTask.getBusinessModel())) {
            // The division is floating point, so 3 approvals of 5 members gives 60.0 and passes a
            // vote percentage of 60 or less. With no members, zero approvals give NaN and return
            // false, while any approval gives Infinity and returns true.
            return approvals * 100.0 / userCount >= yzjTask.getVotePercentage();
        }
        // Every other model, including "oneVoteVeto" and a null model, never settles the node
        // early.
        return false;
    }
}
