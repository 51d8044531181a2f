package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What a task tells about itself.
 */
public interface TaskInfo {

    /**
     * The task's id, the value the helpers in TaskUtils take to look up participants and
     * suspension.
     */
    Long getId();

    /**
     * The number of the bill's entity the process runs for; getEntityName gives its name.
     */
    String getEntityNumber();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    /**
     * The execution the task belongs to within its process instance.
     */
    Long getExecutionId();

    /**
     * The id of the task's node in the process model.
     */
    String getTaskDefinitionKey();

    String getBusinessKey();

    String getBillNo();

    ILocaleString getSubject();

    /**
     * The kind of the task's node (the node's type, such as "AuditTask").
     */
    String getCategory();

    /**
     * The task's settings (which handling it allows), as JSON.
     */
    String getControl();

    /**
     * The form the task is handled in.
     */
    String getProcessingPage();

    /**
     * The form the task is handled in on the phone.
     */
    String getProcessingMobilePage();

    /**
     * The task this task is a child of (a countersign member's task), or null.
     */
    Long getParentTaskId();

    /**
     * Whether the task was read from the history (it has ended).
     */
    boolean isFromHistory();

    /**
     * The name of the bill's entity.
     */
    ILocaleString getEntityName();

    /**
     * The name of the user who started the process.
     */
    ILocaleString getStartName();

    /**
     * The id of the user who started the process; getStartName gives that user's name.
     */
    Long getStarterId();

    /**
     * "1" when the task is active, "2" when it is suspended.
     */
    String getSuspensionState();

    /**
     * The bill operation that validates the bill before the task is submitted.
     */
    String getValidateOperation();

    /**
     * Whether the task is still being worked on.
     */
    boolean isActive();

    /**
     * The title the task shows on the PC page, when it has its own.
     */
    ILocaleString getCaptionPC();

    /**
     * The title the task shows on the mobile page, when it has its own.
     */
    ILocaleString getCaptionMob();
}
