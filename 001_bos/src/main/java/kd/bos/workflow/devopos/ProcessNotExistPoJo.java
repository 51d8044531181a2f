/*
 * Carries one submitted bill that entered no process: who the bill is, the operation and variables
 * of the submission, who submitted it and when, and why. WorkflowDevopsService.logProcessNotExist
 * copies most fields into a "wf_processnotexist" row, and notifySubmitterProcessNotEntered builds
 * the submitter's message from it. No field is checked, and each stays null until set.
 */
package kd.bos.workflow.devopos;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A bill that was submitted but did not enter a process, and why.
 */
public class ProcessNotExistPoJo {

    /**
     * logProcessNotExist stores the constant's name, or null when unset.
     */
    private ProcessNotExistReasonEnum errorReason;
    private String businessKey;
    private String entityNumber;
    private String billno;
    private String operate;
    /**
     * Kept as one string; logProcessNotExist does not write it to the row.
     */
    private String variables;
    /**
     * The only recipient of the message from notifySubmitterProcessNotEntered.
     */
    private Long submitterId;
    private Date submitTime;
    private Long deadLetterId;
    /**
     * Formatted into the message's content ahead of the bill number; logProcessNotExist does not
     * store it.
     */
    private LocaleString entraBillName;
    /**
     * Written to the row as it is, null included, like deadLetterId.
     */
    private Long alarmMsgSendLogId;

    public ProcessNotExistReasonEnum getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(ProcessNotExistReasonEnum errorReason) {
        this.errorReason = errorReason;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public Long getSubmitterId() {
        return submitterId;
    }

    public void setSubmitterId(Long submitterId) {
        this.submitterId = submitterId;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public Long getDeadLetterId() {
        return deadLetterId;
    }

    public void setDeadLetterId(Long deadLetterId) {
        this.deadLetterId = deadLetterId;
    }

    public LocaleString getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(LocaleString entraBillName) {
        this.entraBillName = entraBillName;
    }

    public Long getAlarmMsgSendLogId() {
        return alarmMsgSendLogId;
    }

    public void setAlarmMsgSendLogId(Long alarmMsgSendLogId) {
        this.alarmMsgSendLogId = alarmMsgSendLogId;
    }
}
