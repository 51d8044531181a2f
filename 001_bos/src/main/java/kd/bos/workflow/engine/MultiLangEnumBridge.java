package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds a default text with its resource key and project, so an enum constant can resolve its
 * localized text when it is asked for rather than when the class loads.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // The text is looked up on every call and never cached, so it follows the language current
        // at the time of the call.
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /**
     * The text in the current language.
     */
    public String toLocaleString() {
        return loadKDString();
    }
}
