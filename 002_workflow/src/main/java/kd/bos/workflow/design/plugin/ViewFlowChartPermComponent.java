package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfPermUtils;

/**
 * Who may see the flowchart of a process instance: a user with the query permission of process
 * instances, or one who took part in it (left a comment in it or takes part in one of its running
 * tasks).
 */
public class ViewFlowChartPermComponent {

    private IFormView view;

    public ViewFlowChartPermComponent() {
    }

    public ViewFlowChartPermComponent(IFormView view) {
        this.view = view;
    }

    public ViewFlowChartPermComponent setView(IFormView view) {
        this.view = view;
        return this;
    }

    /**
     * Whether the current user may see the process instance.
     */
    public boolean processInstanceHasPerm(Long processInstanceId) {
        // The page id, or "" without a view, only tags the check. Holding the permission skips the
        // queries below.
        if (WfPermUtils.hasExecutionQueryPerm("viewflowchart " + (view == null ? "" : view.getPageId()))) {
            return true;
        }
        long userId = RequestContext.get().getCurrUserId();
        QFilter ofInstance = new QFilter("processinstanceid", "=", processInstanceId);
        // Leaving a comment in the instance is enough.
        if (QueryServiceHelper.exists("wf_hicomment", new QFilter[] { ofInstance, new QFilter("userid", "=", userId) })) {
            return true;
        }
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject task : QueryServiceHelper.query("wf_task", "id", new QFilter[] { ofInstance })) {
            taskIds.add(task.getLong("id"));
        }
        // With no tasks, the participant query is skipped and the answer is false.
        return !taskIds.isEmpty() && QueryServiceHelper.exists("wf_participant",
                new QFilter[] { new QFilter("taskid", "in", taskIds), new QFilter("userid", "=", userId) });
    }

    /**
     * Whether the current user may see what the node of the process instance called: the process
     * instance the node started, or the instance itself when the node started none.
     */
    public boolean cellHasPerm(String cellId, Long processInstanceId) {
        DynamicObject called = QueryServiceHelper.queryOne("wf_hiactinst", "calledprocessinstanceid",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("activityid", "=", cellId), new QFilter("calledprocessinstanceid", "!=", 0L) });
        // Falls back to the given instance when the node started none, so the check never runs on
        // a null id.
        Long instanceId = called == null || called.get("calledprocessinstanceid") == null ? processInstanceId
                : called.getLong("calledprocessinstanceid");
        return processInstanceHasPerm(instanceId);
    }
}
