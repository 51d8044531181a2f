package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * Reads the approval record of process instances, in their order. Of each instance: the comments
 * left on its tasks ("wf_hicomment": activityid, activityname, taskid, userid, result,
 * decisiontype, message, time), oldest first, grouped by node as the process passed the nodes
 * (the comments of users a task was coordinated with, of type "coordinate" or "autocoordinate",
 * are records of that task's coordination, not of the process); a record of a task that was
 * transferred ("wf_taskhandlelog" of type "transfer") lets its transfers be seen;
 * then its tasks still to be handled ("wf_task"), one record per participant ("wf_participant"; not
 * the users asked to coordinate a task, of type "coordinate", who do not handle it), with no result
 * and the state "willApproval".
 */
public class GetApprovalRecordCmd implements Command<List<IApprovalRecordGroup>> {

    private static final String WILL_APPROVAL = "willApproval";
    /**
     * Comments of these types are records of a task's coordination and are kept out of the process
     * record.
     */
    private static final List<String> COORDINATE_TYPES = Arrays.asList("coordinate", "autocoordinate");

    protected List<Long> processInstanceIds;

    public GetApprovalRecordCmd(List<Long> processInstanceIds) {
        this.processInstanceIds = processInstanceIds;
    }

    @Override
    public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        // Instances come in the order given. node starts over at null for each, so the first
        // record of an instance always opens a new group.
        for (Long processInstanceId : processInstanceIds) {
            // the node of the last group of this instance
            String node = null;
            // An array, so the same filter serves the comment load and the task load.
            QFilter[] ofInstance = { new QFilter("processinstanceid", "=", processInstanceId) };
            QFilter notCoordinate = new QFilter("type", "not in", COORDINATE_TYPES);
            // Ordered by time, so a node handled again after another node gets a second group:
            // nodes A, B, A make three groups.
            for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment",
                    "activityid,activityname,taskid,userid,result,decisiontype,message,time",
                    new QFilter[] { ofInstance[0], notCoordinate }, "time")) {
                ApprovalRecordItem item = commentRecord(comment);
                // Comments are grouped by activityid and pending tasks by taskdefinitionkey, so a
                // pending task at the node of the last comment joins that comment's group.
                node = add(groups, node, comment.getString("activityid"), item);
            }
            // Pending tasks follow all comments, the oldest created first.
            DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_task", "id,name,taskdefinitionkey", ofInstance,
                    "createdate");
            for (DynamicObject task : tasks) {
                // Participants in id order; a task whose only participants are coordinators adds
                // no record.
                DynamicObject[] participants = BusinessDataServiceHelper.load("wf_participant", "userid",
                        new QFilter[] { new QFilter("taskid", "=", task.getLong("id")),
                            new QFilter("type", "!=", "coordinate") }, "id");
                for (DynamicObject participant : participants) {
                    ApprovalRecordItem item = newItem(task.getString("name"), participant.getLong("userid"),
                            task.getLong("id"));
                    // Pending records carry no result, decision, message or time.
                    item.setHandleState(WILL_APPROVAL);
                    node = add(groups, node, task.getString("taskdefinitionkey"), item);
                }
            }
        }
        return groups;
    }

    /**
     * The record of a comment.
     */
    public static ApprovalRecordItem commentRecord(DynamicObject comment) {
        ApprovalRecordItem item = newItem(comment.getString("activityname"), comment.getLong("userid"),
                comment.getLong("taskid"));
        item.setResult(comment.getString("result"));
        item.setDecisionType(comment.getString("decisiontype"));
        item.setMessage(comment.getString("message"));
        item.setTime(WfUtils.parseToUserZoneDateString(comment.getDate("time")));
        // One query per comment, to know whether its task was ever transferred.
        item.setShowTransferRecord(QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {
            new QFilter("taskid", "=", comment.getLong("taskid")), new QFilter("type", "=", "transfer") }));
        return item;
    }

    private static ApprovalRecordItem newItem(String activityName, Long userId, Long taskId) {
        ApprovalRecordItem item = new ApprovalRecordItem();
        item.setActivityName(activityName);
        item.setUserId(userId);
        item.setAssignee(WfUtils.getLocaleValue(WfUtils.findUserName(userId)));
        item.setTaskId(String.valueOf(taskId));
        return item;
    }

    /**
     * Adds the record to the last group when that is of the record's node, else to a new group;
     * returns the node of the last group.
     */
    private static String add(List<IApprovalRecordGroup> groups, String lastNode, String activityId,
            ApprovalRecordItem item) {
        // String.valueOf turns a null activityId into "null". A null lastNode always opens a
        // group.
        if (lastNode == null || !lastNode.equals(String.valueOf(activityId))) {
            ApprovalRecordGroup group = new ApprovalRecordGroup();
            // The group is named from its first record; later records of the same node are not
            // compared with this name.
            group.setActivityName(item.getActivityName());
            group.setChildren(new ArrayList<IApprovalRecordItem>());
            groups.add(group);
        }
        // The last group is either the one just made or the one already of this node.
        groups.get(groups.size() - 1).getChildren().add(item);
        return String.valueOf(activityId);
    }
}
