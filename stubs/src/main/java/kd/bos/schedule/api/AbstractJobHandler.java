// Stand-in for the host platform's base of scheduled job handlers: the scheduler calls execute with
// the request context, the message and the job.
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;

public abstract class AbstractJobHandler {

    public abstract void execute(RequestContext rc, MessageInfo messageInfo, JobInfo jobInfo);
}
