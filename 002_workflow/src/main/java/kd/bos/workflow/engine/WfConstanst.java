package kd.bos.workflow.engine;

/**
 * Constants of the workflow.
 */
public class WfConstanst {

    /**
     * The id of the system administrator, who holds a task when the engine finds nobody else.
     */
    public static final Long ADMIN = 1L;

    /**
     * Holds constants only and is not instantiated.
     */
    private WfConstanst() {
    }
}
