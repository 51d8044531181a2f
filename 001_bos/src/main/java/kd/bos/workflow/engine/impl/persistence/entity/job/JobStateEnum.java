package kd.bos.workflow.engine.impl.persistence.entity.job;

/**
 * The states of an asynchronous job, by the number stored in its "state" field.
 */
public enum JobStateEnum {
    /**
     * The number is what gets stored; new jobs start at "A".
     */
    CREATED("A", "created"),
    PREEXECUTING("B", "pre-executing"),
    EXECUTING("C", "executing"),
    COMPLETED("D", "completed"),
    ERRORED("E", "errored"),
    UNKNOWN("F", "unknown");

    private final String number;
    private final String name;

    JobStateEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * The state of a stored number, or null.
     */
    public static JobStateEnum of(String number) {
        // Numbers are unique, so the first match is the only one; a null or unknown number matches
        // none and gives null rather than throwing.
        for (JobStateEnum state : values()) {
            if (state.number.equals(number)) {
                return state;
            }
        }
        return null;
    }
}
