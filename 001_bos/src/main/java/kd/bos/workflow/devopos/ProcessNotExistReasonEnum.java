package kd.bos.workflow.devopos;

/**
 * Why a submitted bill did not enter a process.
 */
public enum ProcessNotExistReasonEnum {
    /**
     * Rows store the constant's name, so a rename changes the text that new rows hold.
     */
    ERROR_ADDRESS
}
