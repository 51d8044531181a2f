package kd.bos.workflow.design.plugin.nodetemplatelibrary.util;

import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;

/**
 * Helpers of the node template library.
 */
public class NodeTemplateLibraryUtil {

    private NodeTemplateLibraryUtil() {
    }

    /**
     * Whether nodes of the kind can be extended by the plugins of their node templates: whether
     * templates of the kind bring approval plugins.
     */
    public static boolean isScalableNodes(String category) {
        // A null kind is never scalable and is never passed on to the template lookup.
        return category != null && !NodeTemplateUtil.getExtPluginsByType(category, "auditListeners").isEmpty();
    }
}
