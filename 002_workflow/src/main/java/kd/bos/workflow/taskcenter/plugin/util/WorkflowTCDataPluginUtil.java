package kd.bos.workflow.taskcenter.plugin.util;

import java.util.Arrays;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Helpers of the lists and data pages of the task centre and the process monitor.
 */
public class WorkflowTCDataPluginUtil {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private WorkflowTCDataPluginUtil() {
    }

    /**
     * Forgets the rows selected in the list, so nothing is taken from rows that are about to
     * change.
     */
    public static void clearSelectData(IFormView view) {
        ((IListView) view).clearSelection();
    }

    /**
     * The list of the task's circulations (its "circulation" operation logs), shown in a modal
     * window.
     */
    public static ListShowParameter getCirculateLogParameter(Long taskId) {
        ListShowParameter parameter = new ListShowParameter();
        // The generic list form, showing the rows of wf_operationlog.
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wf_operationlog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        ListFilterParameter filter = new ListFilterParameter();
        // Both filters must match, so the list holds only this task's logs of type "circulation".
        // For task 5201 these are the rows with taskid 5201 and type "circulation".
        filter.setQFilters(Arrays.asList(new QFilter("taskid", "=", taskId), new QFilter("type", "=", "circulation")));
        parameter.setListFilterParameter(filter);
        return parameter;
    }
}
