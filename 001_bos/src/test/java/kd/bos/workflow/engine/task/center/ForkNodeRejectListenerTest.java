/*
 * Checks markOtherBranchsEnd: when a reject leaves one branch of a fork, the other branch is ended
 * and the rejecting branch is kept. deployModel caches a process with nodes s, f, a, b and j. It
 * adds flows from f to a and to b, plus fork-join models that place a and b under fork f and mark
 * j as f's join. The test saves a scope execution standing on both branches, and for each branch a
 * child execution, task, participant and activity instance. It then runs the listener inside a
 * command and checks the rows: one branch cancelled, the other untouched, the parent narrowed.
 */
package kd.bos.workflow.engine.task.center;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.load;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.impl.interceptor.Command;

class ForkNodeRejectListenerTest {

    /**
     * Every node, fork and join included, is a UserTask; the fork-join models, not the node types,
     * give the structure.
     */
    private static FlowElement node(String id) {
        UserTask node = new UserTask();
        node.setId(id);
        return node;
    }

    /** s -> fork f -> branches a and b -> join j. */
    private static void deployModel(long procDefId) {
        Process process = new Process();
        for (String id : new String[] { "s", "f", "a", "b", "j" }) {
            process.addFlowElement(node(id));
        }
        // Only the flows out of f are built; s to f and the branches to j have none.
        for (String[] flow : new String[][] { { "f", "a" }, { "f", "b" } }) {
            SequenceFlow sequenceFlow = new SequenceFlow();
            sequenceFlow.setId(flow[0] + flow[1]);
            sequenceFlow.setSourceRef(flow[0]);
            sequenceFlow.setTargetRef(flow[1]);
            // The target element is set directly, so the flow already points at its node.
            sequenceFlow.setTargetFlowElement(process.getFlowElement(flow[1]));
            ((UserTask) process.getFlowElement(flow[0])).getOutgoingFlows().add(sequenceFlow);
            process.addFlowElement(sequenceFlow);
        }
        process.getForkJoinModels().put("f", new NodeForkJoinModel("main", null, null));
        // Branches a and b get keys under f's branch and name f as the second argument, while j
        // goes back to main and names f as the third.
        process.getForkJoinModels().put("a", new NodeForkJoinModel("main$f_a", "f", null));
        process.getForkJoinModels().put("b", new NodeForkJoinModel("main$f_b", "f", null));
        process.getForkJoinModels().put("j", new NodeForkJoinModel("main", null, "f"));
        CONFIG.getProcessDefinitionCache().put(procDefId, process);
    }

    @Test
    void aRejectFromOneBranchEndsTheOtherBranch() {
        deployModel(9900L);
        // Execution 9000 is both the process instance and the scope, and it stands on "a,b" with a
        // combined activity name.
        save("wf_execution", "id", 9000L, "processinstanceid", 9000L, "processdefinitionid", 9900L, "isactive", true,
            "isscope", true, "activityid", "a,b", "activityname", new LocaleString("A，B"));
        for (String branch : new String[] { "a", "b" }) {
            // Ids follow from the branch: a gives execution 9001, task 9011 and activity 9021; b
            // gives 9002, 9012 and 9022.
            long executionId = "a".equals(branch) ? 9001L : 9002L;
            long taskId = executionId + 10;
            save("wf_execution", "id", executionId, "processinstanceid", 9000L, "processdefinitionid", 9900L,
                "parentid", 9000L, "isactive", true, "activityid", branch, "currenttaskid", taskId);
            save("wf_task", "id", taskId, "executionid", executionId, "processinstanceid", 9000L);
            save("wf_participant", "taskid", taskId, "type", "participant", "userid", 901L);
            save("wf_hiactinst", "id", executionId + 20, "processinstanceid", 9000L, "executionid", executionId,
                "activityid", branch, "activityname", new LocaleString(branch.toUpperCase()), "taskid", taskId);
        }
        // A finished activity for s, the node the reject goes back to.
        save("wf_hiactinst", "id", 9030L, "processinstanceid", 9000L, "executionid", 9000L, "activityid", "s",
            "endtime", new Date());

        CONFIG.getCommandExecutor().execute((Command<Void>) ctx -> {
            // Branch a's execution 9001 triggers the listener, moving from a to s as a reject,
            // with the extra argument null.
            ForkNodeRejectListener.markOtherBranchsEnd(ctx, ctx.getExecutionEntityManager().findById(9001L), 9000L,
                "a", "s", null, ForkNodeRejectListener.ENTERTYPE_REJECT);
            return null;
        });

        // Branch b: task 9012 is deleted, activity 9022 is cancelled with an end time, and
        // execution 9002 is made inactive.
        assertNull(load("wf_task", 9012L));
        DynamicObject otherActivity = load("wf_hiactinst", 9022L);
        assertEquals("cancel", otherActivity.getString("executiontype"));
        assertNotNull(otherActivity.getDate("endtime"));
        assertFalse(load("wf_execution", 9002L).getBoolean("isactive"));
        // Branch a keeps its task, stays active, and its activity is left without an execution
        // type.
        assertNotNull(load("wf_task", 9011L));
        assertTrue(load("wf_execution", 9001L).getBoolean("isactive"));
        assertNull(load("wf_hiactinst", 9021L).getString("executiontype"));
        // The parent execution now stands on a only, with the name of a alone.
        DynamicObject processInstance = load("wf_execution", 9000L);
        assertEquals("a", processInstance.getString("activityid"));
        assertEquals("A", processInstance.getLocaleString("activityname").getLocaleValue());
    }
}
