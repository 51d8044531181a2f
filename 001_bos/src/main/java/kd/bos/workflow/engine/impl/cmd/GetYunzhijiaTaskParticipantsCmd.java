/*
 * Collects the distinct "participant" local variables of all child executions that share a parent
 * with the given execution, in the order they are found. A missing execution, or one with no
 * parent, yields an empty list rather than null.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The members of the countersign an instance execution belongs to: the "participant" of each
 * instance under the same multi-instance root.
 */
public class GetYunzhijiaTaskParticipantsCmd implements Command<List<Long>>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long executionId;

    public GetYunzhijiaTaskParticipantsCmd(Long executionId) {
        this.executionId = executionId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> participants = new ArrayList<>();
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
        if (execution == null || execution.getParentId() == null) {
            return participants;
        }
        for (ExecutionEntity instance : commandContext.getExecutionEntityManager()
                .findChildExecutionsByParentExecutionId(execution.getParentId())) {
            // Each sibling, the given execution included, contributes its own local variable only;
            // a value the conversion turns into null is skipped.
            Long participant = WfUtils.getLongValueFromObj(instance.getVariableLocal("participant"));
            // The contains check keeps only the first occurrence, so participants 5, 7, 5 give [5,
            // 7]; it scans the list each time, so the cost grows with the square of the count.
            if (participant != null && !participants.contains(participant)) {
                participants.add(participant);
            }
        }
        return participants;
    }
}
