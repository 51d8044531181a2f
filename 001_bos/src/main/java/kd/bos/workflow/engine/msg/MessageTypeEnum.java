package kd.bos.workflow.engine.msg;

/**
 * The kinds of link messages the workflow sends about a task, by number.
 */
public enum MessageTypeEnum {

    /**
     * getNumber, not name(), gives the number, so renaming a constant leaves its number unchanged.
     */
    REMINDERS("reminders"), CIRCULATION("circulation");

    private final String number;

    MessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
