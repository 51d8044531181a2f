package kd.bos.workflow.bpmn.model;

import java.util.Map;

/**
 * An element that carries settings of extensions besides its own.
 */
public interface HasExtensionAttributes {

    /**
     * Keys are strings and values are untyped Objects, so each reader casts to the type it
     * expects.
     */
    Map<String, Object> getAttributes();
}
