package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/**
 * Helpers of the lists of the task centre and the process monitor.
 */
public class WorkflowTCDataPluginUtil {

    private WorkflowTCDataPluginUtil() {
    }

    /**
     * Forgets the rows selected in the list, so nothing is taken from rows that are about to
     * change.
     */
    public static void clearSelectData(IFormView view) {
        ((IListView) view).clearSelection();
    }
}
