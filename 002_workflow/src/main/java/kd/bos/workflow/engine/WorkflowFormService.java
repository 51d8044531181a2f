package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.form.OpenStyle;
import kd.bos.orm.query.QFilter;

/**
 * The workflow's services that the host's pages call: the flowchart of a process instance, and the
 * SQL of the task lists' filters and sort orders.
 */
public interface WorkflowFormService {

    /**
     * Shows the flowchart of the process instance from the page.
     */
    void viewFlowchartWithProcInstId(String pageId, OpenStyle style, Long procInstId);

    /**
     * The SQL condition (the key) and its parameters (the value) of the filters of a list of tasks
     * to handle of the query type, opened from the parent form; empty when there is none.
     */
    Map<String, List<Object>> buildToHandleFilter(String queryType, String parentFormId, List<QFilter> filters,
            boolean isNeedsendername, boolean isFromCount);

    /**
     * The SQL condition and its parameters of the filters of a list of handled tasks.
     */
    Map<String, List<Object>> buildHandledTaskFilter(String queryType, List<QFilter> filters, boolean isFromCount);

    /**
     * The SQL sort order of a task list's order by fields ("field asc,field desc").
     */
    String buildOrderByToSql(String queryType, String orderBy);

    /**
     * Rewrites a filter on the handling state of tasks into filters on the fields that hold it.
     */
    void analyzeHandlestateFilter(QFilter f);
}
