package kd.bos.workflow.nocode.converter;

/**
 * Ids of the node templates the no-code converters map to.
 */
public class NoCodeConverterConstants {

    /**
     * Written into a converted node's templateId property through its converter's getTemplateId.
     */
    public static final Long TEMPLATEID_NOCODEUSERTASK = 1L;
    public static final Long TEMPLATEID_AUTOMICROSERVICETASK = 2L;
    public static final Long TEMPLATEID_APIINVOKEAUTOTASK = 3L;

    private NoCodeConverterConstants() {
    }
}
