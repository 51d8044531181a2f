// Plain stand-in: the agenda of operations that move a process from node to node is BPMN
// execution, which is not part of this build. A planned report of a multi-instance node's
// instance is not queued for the node's root; how the instance's task was handled is recorded at
// once on the instance's activity history.
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.engine.impl.bpmn.behavior.ChildInstanceReport;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The operations planned for the running command.
 */
public class Agenda {

    /**
     * Plans the report of the instance to its multi-instance root.
     */
    public void planChildInstanceReportOperation(ExecutionEntity execution, ChildInstanceReport reportInfo) {
        // Nothing is queued for the multi-instance root: how the instance's task was handled is
        // recorded at once on the instance's activity history, inside the running command.
        Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
                reportInfo.getExecutionType(), null);
    }
}
