package kd.bos.workflow.engine.enumeration;

import java.util.ArrayList;
import java.util.List;

/**
 * What a conditional rule decides: the start of a process, the way of a sequence flow, the close of
 * a bill task, or the skip of a node.
 */
public enum ConditionalRuleType {
    processStartUp, bpmProcStartUp, eventStartUp, sequenceFlow, taskCloseRule, skip;

    /**
     * The names of all rule types.
     */
    public static List<String> getTypes() {
        // A new list on each call, in declaration order, so callers may change it.
        List<String> types = new ArrayList<>();
        for (ConditionalRuleType type : values()) {
            types.add(type.name());
        }
        return types;
    }
}
