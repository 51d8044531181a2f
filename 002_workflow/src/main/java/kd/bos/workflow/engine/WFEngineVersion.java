package kd.bos.workflow.engine;

/**
 * The version of the workflow engine, written into the models the designer saves and opens.
 */
public class WFEngineVersion {

    /**
     * A fixed string, the same for every model this engine writes.
     */
    private static final String VERSION = "1.0";

    private WFEngineVersion() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
