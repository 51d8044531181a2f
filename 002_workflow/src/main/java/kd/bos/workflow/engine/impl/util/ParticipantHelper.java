package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers of the participants of tasks.
 */
public class ParticipantHelper {

    private ParticipantHelper() {
    }

    /**
     * The names of the users who handle the task at the node, joined by ","; the node's name when
     * nobody does.
     */
    public static String getUserName(FlowElement element, Long taskId) {
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query("wf_participant", "userid",
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("type", "=", "participant") })) {
            userIds.add(link.getLong("userid"));
        }
        // The element must be non-null when nobody handles the task, since its name is then used.
        return userIds.isEmpty() ? element.getName() : WfUtils.getUsersName(userIds);
    }
}
