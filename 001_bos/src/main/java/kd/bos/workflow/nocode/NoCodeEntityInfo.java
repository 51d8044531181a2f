package kd.bos.workflow.nocode;

/**
 * Id and name of the form a no-code node works on.
 */
public class NoCodeEntityInfo {

    private final String entityId;
    private final String entityName;

    /**
     * When built by NoCodeJsonConvertContext, the name is the form's name in the current locale.
     */
    public NoCodeEntityInfo(String entityId, String entityName) {
        this.entityId = entityId;
        this.entityName = entityName;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }
}
