package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * How a task came to be suspended, by the code stored with its duration details.
 */
public enum SuspendType {
    /**
     * The stored value is the code, not the constant's name.
     */
    MANUALSUSPEND("manualsuspend");

    private final String code;

    SuspendType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
