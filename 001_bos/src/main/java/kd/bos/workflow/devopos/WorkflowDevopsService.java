package kd.bos.workflow.devopos;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.devopos.info.IndicatorInfo;

/**
 * The workflow's operations monitoring: it counts indicators ("wf_devops_indicator" rows of number,
 * dimension and value) and keeps the bills that did not enter a process ("wf_processnotexist").
 */
public class WorkflowDevopsService {

    private static final String INDICATOR = "wf_devops_indicator";

    /**
     * Each call creates a new instance. The synchronized method locks only its own instance, so
     * calls made through two instances from create() do not wait for each other.
     */
    public static WorkflowDevopsService create() {
        return new WorkflowDevopsService();
    }

    /**
     * Adds the indicator's amount to its row, or sets it when it does not accumulate.
     */
    public synchronized void exceutionDataCollection(IndicatorInfo info) {
        // One row is kept per pair of number and dimension value.
        QFilter[] filters = { new QFilter("number", "=", info.getNumber()),
            new QFilter("dimvalue", "=", info.getDimValue()) };
        DynamicObject row = BusinessDataServiceHelper.loadSingle(INDICATOR, "value", filters);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(INDICATOR);
            row.set("number", info.getNumber());
            row.set("dimvalue", info.getDimValue());
            // A new row starts at 0, so the sum below works the same for new rows and existing
            // ones.
            row.set("value", 0L);
        }
        // When accumulating, a stored 5 plus an amount of 3 saves 8. Otherwise the stored value is
        // replaced and 3 is saved.
        row.set("value", (info.isAccumulate() ? row.getLong("value") : 0L) + info.getValue());
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    public void batchExceutionDataCollection(List<IndicatorInfo> infos) {
        // Each item runs one load and one save, in list order. An empty list does nothing. An
        // exception stops the loop after earlier items have already been saved.
        for (IndicatorInfo info : infos) {
            exceutionDataCollection(info);
        }
    }

    /**
     * Counts the test message that went through the queue.
     */
    public void finishTestingMsgJobToMq(Long jobId) {
        // The job id is the dimension, so each job counts in its own row. A null id becomes the
        // text "null".
        exceutionDataCollection(new IndicatorInfo("testingMsgJobToMq", String.valueOf(jobId)));
    }

    /**
     * Counts a run of the repair of process instances stopped by system errors.
     */
    public void repairSysErrorProcessInstance() {
        exceutionDataCollection(new IndicatorInfo("repairSysErrorProcessInstance", null));
    }

    public boolean needLogProcessNotExist(String entityNumber) {
        // Null and empty numbers give false. A number made only of whitespace counts as set.
        return entityNumber != null && !entityNumber.isEmpty();
    }

    /**
     * Tells the submitter through the message centre that the bill did not enter a process; the id
     * of the message sent.
     */
    public Long notifySubmitterProcessNotEntered(DynamicObject businessModel, ProcessNotExistPoJo poJo) {
        Map<String, Object> message = new HashMap<>();
        message.put("title", ResManager.loadKDString("单据未进入流程", "WorkflowDevopsService_1", "bos-wf-engine"));
        // The placeholders are positional: %1$s is the bill name and %2$s is the bill number. A
        // translation may reorder them but must keep both.
        message.put("content", String.format(ResManager.loadKDString("%1$s %2$s 提交后未进入流程，请联系管理员。",
            "WorkflowDevopsService_2", "bos-wf-engine"), poJo.getEntraBillName(), poJo.getBillno()));
        message.put("entitynumber", poJo.getEntityNumber());
        message.put("businesskey", poJo.getBusinessKey());
        // Only one receiver is passed, so the first returned id is that receiver's message. An
        // empty result list throws.
        return MessageServiceHelper.sendMessage(message, Collections.singletonList(poJo.getSubmitterId())).get(0);
    }

    public void logProcessNotExist(ProcessNotExistPoJo poJo) {
        // Every call writes a new row, so logging one bill twice gives two rows.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_processnotexist");
        row.set("businesskey", poJo.getBusinessKey());
        row.set("entitynumber", poJo.getEntityNumber());
        row.set("billno", poJo.getBillno());
        row.set("operate", poJo.getOperate());
        // The reason is stored as the constant's name, or null when no reason is set.
        row.set("errorreason", poJo.getErrorReason() == null ? null : poJo.getErrorReason().name());
        row.set("submitterid", poJo.getSubmitterId());
        row.set("submittime", poJo.getSubmitTime());
        row.set("deadletterid", poJo.getDeadLetterId());
        row.set("alarmmsgsendlogid", poJo.getAlarmMsgSendLogId());
        SaveServiceHelper.save(new DynamicObject[] { row });
    }
}
