package kd.bos.workflow.design.plugin.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of a kind of element (stencil) of a model type: its id and the properties
 * its nodes can share in batch ("advanced" shared properties), by property.
 */
public class StencilConfig {

    private String id;
    /**
     * Keyed by property in insertion order; a second row of the same property replaces the first
     * one's value but keeps its place.
     */
    private final Map<String, ShareConfig> advancedSharedProps = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, ShareConfig> getAdvancedSharedProps() {
        return advancedSharedProps;
    }
}
