// Plain stand-in: the node lifecycle (what a node's plugins do at the stages of its process's life)
// belongs to BPMN execution, which is not part of this module's code; here the stages are only
// logged.
package kd.bos.workflow.domain.model;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Tells the nodes of a process definition of the stages of its life.
 */
public class NodeLifecycleUtil {

    private static final Log log = LogFactory.getLog(NodeLifecycleUtil.class);

    private NodeLifecycleUtil() {
    }

    /**
     * The schemes of the process definition were imported.
     */
    public static void executeLifecycleImportSchemesListener(Long procDefId) {
        // This only writes a debug log and changes nothing, so a repeated call has no further
        // effect. The message is formatted even when debug logging is off.
        log.debug(String.format("schemes of process definition %s imported", procDefId));
    }
}
