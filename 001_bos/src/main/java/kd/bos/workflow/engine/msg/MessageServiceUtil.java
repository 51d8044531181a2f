package kd.bos.workflow.engine.msg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Helpers of the workflow's messages and jobs.
 */
public class MessageServiceUtil {

    /**
     * The forms a message receiver views a task in, on the PC and on mobiles; the form decides
     * from the receiver's part in the task whether it is only viewed.
     */
    private static final String VIEW_FORM_PC = "wf_approvalpage_bac";
    private static final String VIEW_FORM_MOBILE = "wf_approvaldealpagemobile";

    /**
     * One instance is shared by all callers. The class holds no instance state, so sharing it adds
     * none.
     */
    private static final MessageQuantitySummaryServcie QUANTITY_SUMMARY_SERVICE = new MessageQuantitySummaryServcie();

    private MessageServiceUtil() {
    }

    /**
     * The wait before the failed job is retried.
     */
    public static int getJobWaitTime(ExecuteJob job, int waitTime) {
        // The job does not change the wait; the given wait is returned as is.
        return waitTime;
    }

    /**
     * The configured value of the property of the group (configuration key "group.property"), or
     * null.
     */
    public static Object getConfigCenterProperty(String group, String property) {
        // For example, group "a" and property "b" read the key "a.b".
        return WfConfigurationUtil.getConfigCenterVal(group + "." + property);
    }

    /**
     * The message service of the running engine.
     */
    public static MessageService getMessageService() {
        return Context.getProcessEngineConfiguration().getMessageService();
    }

    public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        return QUANTITY_SUMMARY_SERVICE;
    }

    /**
     * Where a message about the task comes from: the task, its process instance and its bill; only
     * the task when it cannot be found.
     */
    public static MessageContext buildMessageContext(Long taskId) {
        MessageContext ctx = new MessageContext();
        ctx.setTaskId(taskId);
        HistoricTaskInstanceEntity task = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
                .findById(taskId);
        // When the task is missing, the process, bill and business key stay null, and sendMessage
        // passes them on as null.
        if (task != null) {
            ctx.setProcessInstanceId(task.getProcessInstanceId());
            ctx.setEntityNumber(task.getEntityNumber());
            ctx.setBusinessKey(task.getBusinessKey());
        }
        return ctx;
    }

    /**
     * The form a receiver who does not handle the task views it in.
     */
    public static String getViewFormId(HistoricTaskInstanceEntity task, boolean isPC) {
        // Only the device picks the form. The task is not read here; the form itself judges the
        // receiver's part.
        return isPC ? VIEW_FORM_PC : VIEW_FORM_MOBILE;
    }

    /**
     * The caption of the page a message opens on the PC: the task's subject.
     */
    public static ILocaleString getPCCaptionLocale(HistoricTaskInstanceEntity task) {
        ILocaleString subject = task.getSubject();
        // This never returns null: an empty LocaleString comes back instead, so getPCCaption can
        // call getLocaleValue directly.
        return subject == null ? new LocaleString() : subject;
    }

    /**
     * The caption of the page a message opens on mobiles: the name of the task's bill.
     */
    public static ILocaleString getMBCaptionLocale(HistoricTaskInstanceEntity task) {
        ILocaleString entityName = task.getEntityName();
        // This never returns null, for the same reason as getPCCaptionLocale.
        return entityName == null ? new LocaleString() : entityName;
    }

    public static String getPCCaption(HistoricTaskInstanceEntity task) {
        return WfUtils.getEmptyStringValue(getPCCaptionLocale(task).getLocaleValue());
    }

    public static String getMBCaption(HistoricTaskInstanceEntity task) {
        return WfUtils.getEmptyStringValue(getMBCaptionLocale(task).getLocaleValue());
    }

    /**
     * The link that opens the task's page from a message: the forms, the activity instance and the
     * bill, whether the node is a plain user task, and the page captions.
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityInstId, String businessKey,
            boolean isUserTask, String pcCaption, String mobileCaption) {
        // These parameter names are the ones the opened page reads. "src" = "wf" says the link
        // comes from the workflow.
        Map<String, Object> params = new HashMap<>();
        params.put("activityId", activityInstId);
        params.put("businessKey", businessKey);
        params.put("isUserTask", isUserTask);
        params.put("pcCaption", pcCaption);
        params.put("mobCaption", mobileCaption);
        params.put("src", "wf");
        // Only the "data" entry of the answer is used; the cast fails if it is not a String.
        return (String) MessageCenterServiceHelper.builMessageUrl(formId, mobileFormId, null, params).get("data");
    }

    /**
     * How messages of the kind of node are delivered ("workflow.notifyType.&lt;node&gt;"); by
     * default through the message centre, "msg".
     */
    public static String getNotifyTypeByNode(String node) {
        Object value = WfConfigurationUtil.getConfigCenterVal("workflow.notifyType." + node);
        // Any configured value is turned into a string. For example, node "AuditTask" with nothing
        // configured gives "msg".
        return value == null ? "msg" : String.valueOf(value);
    }
}
