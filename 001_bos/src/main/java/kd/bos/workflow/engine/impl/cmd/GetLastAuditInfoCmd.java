/*
 * Looks up the latest history comment that one user left at one activity of one process instance
 * for one decision type, and reports it as an AuditInfo. Without such a comment, the result is
 * flagged false with no result number. Otherwise it carries the comment's result number and its
 * localized message.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.AuditInfo;

/**
 * Whether the user already took a decision of the type at the node in the process instance: the
 * newest such comment makes the new task approved at once with its decision and message.
 */
public class GetLastAuditInfoCmd implements Command<AuditInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String activityId;
    private String decisionType;
    private Long userId;

    public GetLastAuditInfoCmd(Long processInstanceId, String activityId, String decisionType, Long userId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.decisionType = decisionType;
        this.userId = userId;
    }

    @Override
    public AuditInfo execute(CommandContext commandContext) {
        // All four filters must match; ordering by step descending with a limit of 1 keeps only
        // the comment with the highest step, so older decisions by the same user are ignored.
        DynamicObject[] comments = BusinessDataServiceHelper.load("wf_hicomment", "resultnumber,message",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("activityid", "=", activityId), new QFilter("userid", "=", userId),
                    new QFilter("decisiontype", "=", decisionType) }, "step desc", 1);
        // Callers always get a non-null AuditInfo; the flag, not null, tells them no decision was
        // found.
        if (comments.length == 0) {
            return new AuditInfo(false, null);
        }
        // The result number and message come from the same single row, so they always belong to
        // one decision.
        AuditInfo auditInfo = new AuditInfo(true, comments[0].getString("resultnumber"));
        auditInfo.setAuditMsg(comments[0].getLocaleString("message"));
        return auditInfo;
    }
}
