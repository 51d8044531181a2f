package kd.bos.workflow.engine;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Tells people that a process was suspended by an error: the process administrators and the
 * user who started it. Messages are stored as "wf_msg_message" rows for their receivers.
 */
public class WfSuspendUtil {

    private WfSuspendUtil() {
    }

    /**
     * Messages every enabled administrator ("bos_user" rows marked "isadmin").
     */
    public static void sendMessageToAdmin(CommandContext commandContext, AbstractJobEntity job,
            WFEngineException exception) {
        // Only users both marked "isadmin" and enabled with "1" are messaged.
        DynamicObject[] admins = BusinessDataServiceHelper.load("bos_user", "id",
                new QFilter[] { new QFilter("isadmin", "=", Boolean.TRUE), new QFilter("enable", "=", "1") });
        for (DynamicObject admin : admins) {
            // Without an exception, the message stored on the job is sent; each administrator gets
            // a row of their own, saved on its own.
            sendMessage(admin.getLong("id"), job, exception == null ? job.getExceptionMessage() : exception.getMessage());
        }
    }

    /**
     * Messages the user who started the job's process.
     */
    public static void sendMessageToStartUser(CommandContext commandContext, AbstractJobEntity job) {
        List<DynamicObject> instances = Arrays.asList(BusinessDataServiceHelper.load("wf_hiprocinst",
                "starterid", new QFilter[] { new QFilter("id", "=", job.getProcessInstanceId()) }));
        // The starter is read from the process history; when the instance has no history row, it
        // comes from the job's handler configuration.
        Long starter = instances.isEmpty() ? HandlerConfig.build(job).acquireInitiator()
                : instances.get(0).getLong("starterid");
        if (WfUtils.isNotEmpty(starter)) {
            sendMessage(starter, job, job.getExceptionMessage());
        }
    }

    /**
     * Stores a message about the failed job for one receiver.
     */
    public static void sendMessage(Long receiverId, AbstractJobEntity job, String content) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
        message.set("receiverid", receiverId);
        message.set("type", "processsuspend");
        // The entity number and business key are joined by a space, e.g. "bill 1001"; a null part
        // prints "null".
        message.set("title", String.format("%s %s", job.getEntityNumber(), job.getBusinessKey()));
        message.set("content", content);
        message.set("businesskey", job.getBusinessKey());
        message.set("entitynumber", job.getEntityNumber());
        message.set("procinstid", job.getProcessInstanceId());
        message.set("createdate", new Date());
        // Saved at once, one row per call, so a later failure leaves earlier messages stored.
        SaveServiceHelper.save(new DynamicObject[] { message });
    }
}
