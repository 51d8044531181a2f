package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The user's part in a task: under "mapKeyForIdentityLinkType" its type ("participant",
 * "coordinate", ...) and under "isDelegte" whether it was delegated to the user. The running
 * task's parts are read first, then its history's; a participant's part wins over another. Empty
 * when the user has no part.
 */
public class GetParticipantInfoByTaskIdAndUserIdCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long userId;

    public GetParticipantInfoByTaskIdAndUserIdCmd(Long taskId, Long userId) {
        this.taskId = taskId;
        this.userId = userId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Holds at most the two keys set below.
        Map<String, Object> info = new HashMap<>(2);
        for (String entity : new String[] { "wf_participant", "wf_hiparticipant" }) {
            DynamicObject part = null;
            for (DynamicObject row : QueryServiceHelper.query(entity, "type,delegateid", new QFilter[] {
                new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId) })) {
                // The first row is kept unless a "participant" row turns up, and any "participant"
                // row replaces what was kept. Of several "participant" rows the last one wins.
                if (part == null || "participant".equals(row.getString("type"))) {
                    part = row;
                }
            }
            if (part != null) {
                info.put("mapKeyForIdentityLinkType", part.getString("type"));
                info.put("isDelegte", WfUtils.isNotEmpty(WfUtils.getLongValueFromObj(part.get("delegateid"))));
                // Once the running parts give an answer, the history is not read.
                break;
            }
        }
        return info;
    }
}
