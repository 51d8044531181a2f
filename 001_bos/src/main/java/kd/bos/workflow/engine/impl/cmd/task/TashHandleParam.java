package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a page asks when it opens a task: the task (by id and type, or by activity instance), the
 * bill, whether it is only viewed, whether it is shown on the PC, and further custom parameters.
 */
public class TashHandleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The task is given either by this id with type, or by activityId.
     */
    private Long taskId;
    private Long activityId;
    private String type;
    private String businessKey;
    private Boolean onlyView;
    private Boolean billExist;
    /**
     * Defaults to FALSE, while the other Booleans start as null.
     */
    private Boolean pcShow = Boolean.FALSE;
    private Map<String, Object> customParams = new HashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * The historic activity instance the task was made at.
     */
    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    /**
     * How the task is listed: "toHandle", "handled", "toApply", "applyed", "dynApply", ...
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public Boolean getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(Boolean onlyView) {
        this.onlyView = onlyView;
    }

    /**
     * Whether the bill exists, when the page knows; null to have it looked up.
     */
    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    public Boolean getPCShow() {
        return pcShow;
    }

    public void setPCShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    public Object getCustomParam(String key) {
        // Null for a key never set.
        return customParams.get(key);
    }

    /**
     * Sets one key and replaces any earlier value under it.
     */
    public void setCustomParams(String key, Object value) {
        customParams.put(key, value);
    }
}
