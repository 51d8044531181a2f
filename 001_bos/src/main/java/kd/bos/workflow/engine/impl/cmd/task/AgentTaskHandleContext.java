package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.task.TaskInfo;

/**
 * How the current user may open a task: whether it exists (and why not), the task, how it is
 * listed, whether it is only viewed and its bill only viewed, whether it is shown on the PC or
 * by a link, whether it has ended, and the user's part in it (participant, coordinator,
 * delegate, may force a rejection), the forms its bill is shown in on the PC and on the phone and
 * the extra parameters of the bill page.
 */
public class AgentTaskHandleContext implements Serializable {

    /**
     * Fixed so that contexts serialized before a compatible change of fields can still be read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Taken to exist until a check says otherwise.
     */
    private Boolean taskExist = Boolean.TRUE;
    private String taskNotExistReason;
    private Long taskId;
    private TaskInfo task;
    private String type;
    private Boolean onlyView;
    private Boolean billExist;
    /**
     * billView, taskCoordinate and delegate start false; onlyView, billExist and pcShow start
     * null, so their getters can return null.
     */
    private Boolean billView = Boolean.FALSE;
    private Boolean pcShow;
    /**
     * Plain booleans, so isShowByURL and isFromHistory never return null even though they return
     * Boolean.
     */
    private boolean showByURL;
    private boolean fromHistory;
    private Boolean taskCoordinate = Boolean.FALSE;
    private boolean taskParticipant;
    private Boolean delegate = Boolean.FALSE;
    private boolean forceRejectTask;
    private String formKey;
    private String mobileFormKey;
    private String pageParameter;
    private String documentation;
    private String startAppId;
    /**
     * Typed as Object; whatever is stored here must be Serializable too, or serializing the
     * context fails.
     */
    private Object relateTaskInfos;

    public Boolean getTaskExist() {
        return taskExist;
    }

    public void setTaskExist(Boolean taskExist) {
        this.taskExist = taskExist;
    }

    /**
     * Why the task cannot be opened: "taskNotExistReason_notExist", "taskNotExistReason_checkRight".
     */
    public String getTaskNotExistReason() {
        return taskNotExistReason;
    }

    public void setTaskNotExistReason(String taskNotExistReason) {
        this.taskNotExistReason = taskNotExistReason;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public TaskInfo getTask() {
        return task;
    }

    public void setTask(TaskInfo task) {
        this.task = task;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(Boolean onlyView) {
        this.onlyView = onlyView;
    }

    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    public Boolean getBillView() {
        return billView;
    }

    public void setBillView(Boolean billView) {
        this.billView = billView;
    }

    public Boolean getPcShow() {
        return pcShow;
    }

    public void setPCShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    public Boolean isShowByURL() {
        return showByURL;
    }

    public void setShowByURL(boolean showByURL) {
        this.showByURL = showByURL;
    }

    public Boolean isFromHistory() {
        return fromHistory;
    }

    public void setFromHistory(boolean fromHistory) {
        this.fromHistory = fromHistory;
    }

    public Boolean getTaskCoordinate() {
        return taskCoordinate;
    }

    public void setTaskCoordinate(Boolean taskCoordinate) {
        this.taskCoordinate = taskCoordinate;
    }

    public void setTaskParticipant(boolean taskParticipant) {
        this.taskParticipant = taskParticipant;
    }

    /**
     * Whether the user holds the task for someone who delegated it.
     */
    public Boolean getDelegate() {
        return delegate;
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = delegate;
    }

    /**
     * Whether the user forced a rejection of the ended countersign task.
     */
    public boolean isForceRejectTask() {
        return forceRejectTask;
    }

    public void setForceRejectTask(boolean forceRejectTask) {
        this.forceRejectTask = forceRejectTask;
    }

    /**
     * The form the bill is shown in on the PC.
     */
    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    /**
     * The form the bill is shown in on the phone ("...$" names a bill summary).
     */
    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }

    /**
     * The node's extra parameters of the bill page, as JSON.
     */
    public String getPageParameter() {
        return pageParameter;
    }

    public void setPageParameter(String pageParameter) {
        this.pageParameter = pageParameter;
    }

    /**
     * The node's description, shown on the page.
     */
    public String getDocumentation() {
        return documentation;
    }

    /**
     * The application the process was started from, for the right check of the bill page.
     */
    public String getStartAppId() {
        return startAppId;
    }

    /**
     * The to-dos related to the task.
     */
    public Object getRelateTaskInfos() {
        return relateTaskInfos;
    }
}
