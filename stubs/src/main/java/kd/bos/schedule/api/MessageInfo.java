// Stand-in for the host platform's schedule message: the envelope a job arrives in.
package kd.bos.schedule.api;

import java.util.Map;

public class MessageInfo {

    private String title;
    private String taskId;
    private MessageType messageType;
    private String tenantId;
    private String accountId;
    private Map<String, Object> body;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }

    /** The job the body carries under "job". */
    public JobInfo fetchJobInfo() {
        return body == null ? null : (JobInfo) body.get("job");
    }
}
