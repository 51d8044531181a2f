package kd.bos.workflow.bpmn.converter;

import java.util.Arrays;
import java.util.List;

/**
 * Rules of the graph JSON's cells by their stencil type.
 */
public class BpmnJsonConverterUtil {

    /** The nodes that work on the bill they are given, so their incoming flows find no target bills. */
    private static final List<String> OWN_BILL_NODES = Arrays.asList("AutoTask", "UserTask", "CallActivity");

    /**
     * Only static members; never instantiated.
     */
    private BpmnJsonConverterUtil() {
    }

    /**
     * Whether the flows entering a node of the stencil type may not find their target bills by the
     * advanced bill relations (conversion, plugin, expression).
     */
    public static boolean incomingFlowDisableBillRelationAdv(String stencilId) {
        // Exact, case-sensitive match on the stencil id. A null id gives false.
        return OWN_BILL_NODES.contains(stencilId);
    }
}
