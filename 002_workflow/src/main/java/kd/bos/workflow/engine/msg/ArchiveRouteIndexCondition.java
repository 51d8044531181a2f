package kd.bos.workflow.engine.msg;

/**
 * What finds archived data in the archive route index: a field of the data and its value.
 */
public class ArchiveRouteIndexCondition {

    private final String field;
    private final String value;

    /**
     * Both values are kept as given; either may be null.
     */
    public ArchiveRouteIndexCondition(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
