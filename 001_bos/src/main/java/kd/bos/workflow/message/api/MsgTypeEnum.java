package kd.bos.workflow.message.api;

/**
 * The typical kinds of messages of the message centre, by number.
 */
public enum MsgTypeEnum {

    ALARM("alarm");

    private final String number;

    MsgTypeEnum(String number) {
        this.number = number;
    }

    /**
     * The number the message centre uses for this type, e.g. "alarm".
     */
    public String getNumber() {
        return number;
    }
}
