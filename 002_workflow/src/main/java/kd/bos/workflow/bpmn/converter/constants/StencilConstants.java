package kd.bos.workflow.bpmn.converter.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the designer's stencils (the kinds of nodes).
 */
public class StencilConstants {

    /**
     * The kinds of nodes no person handles: their approval records show the automatic approver
     * in place of a user.
     */
    public static final Set<String> HIDE_AUDIT_GROUP_CATEGORIES = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList("AutoTask", "AutoMicroServiceTask", "NotifyTask")));

    /**
     * The set is unmodifiable: add a kind by extending the list, because add() at runtime throws
     * UnsupportedOperationException.
     */
    private StencilConstants() {
    }
}
