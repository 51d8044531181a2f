// Stand-in for the host platform's job progress form: in process, dispatching runs the job's task
// at once on the calling thread; when it ends the form closes and the close callback's plugin is
// told, with the task's state as {"taskinfo": json}. A job that can go to the background leaves a
// notice; clicking it tells the job's click class (a form plugin) the same.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    private static final ThreadLocal<Object[]> NOTICE = new ThreadLocal<>();

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        TaskInfo taskInfo = new TaskInfo();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor()
                    .newInstance();
            task.execute(RequestContext.get(), jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams());
            taskInfo.setStatus(TaskInfo.COMPLETED);
            taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        } catch (Exception e) {
            taskInfo.setStatus(TaskInfo.FAILED);
        }
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        ClosedCallBackEvent closed = new ClosedCallBackEvent(view, callBack == null ? null : callBack.getActionId(),
                returnData);
        NOTICE.set(jobFormInfo.isCanBackground() && jobFormInfo.getClickClassName() != null
                ? new Object[] {jobFormInfo.getClickClassName(), closed} : null);
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(closed);
        }
    }

    /**
     * Stand-in internals: the user clicks the notice of the last job that could go to the
     * background: its click class is created, handed the view and told the job's end.
     */
    public static void clickNotice() throws ReflectiveOperationException {
        Object[] notice = NOTICE.get();
        AbstractFormPlugin click = (AbstractFormPlugin) Class.forName((String) notice[0]).getDeclaredConstructor()
                .newInstance();
        ClosedCallBackEvent closed = (ClosedCallBackEvent) notice[1];
        click.setView((IFormView) closed.getSource());
        click.closedCallBack(closed);
    }
}
