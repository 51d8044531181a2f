/*
 * Maps automatic micro-service nodes to the fixed stencil "AutoMicroServiceTask" and the template
 * id TEMPLATEID_AUTOMICROSERVICETASK (2).
 */
package kd.bos.workflow.nocode.converter;

/**
 * Converter of automatic micro-service nodes.
 */
public class NoCodeAutoMicroServiceJsonConverter extends AbstractNoCodeJsonConverter {

    @Override
    protected String getStencilType(String type) {
        // The type argument is ignored.
        return "AutoMicroServiceTask";
    }

    @Override
    protected Long getTemplateId() {
        return NoCodeConverterConstants.TEMPLATEID_AUTOMICROSERVICETASK;
    }
}
