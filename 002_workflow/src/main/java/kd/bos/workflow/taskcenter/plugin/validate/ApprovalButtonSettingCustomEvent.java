package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Told to an approval page's plugins before the page adds its buttons: the buttons of each
 * toolbar (by the toolbar's key) for the scene (how the task is listed: "toHandle", "handled",
 * ...). A plugin that changes them marks the event modified, and the page then adds the buttons
 * as the settings say.
 */
public class ApprovalButtonSettingCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /** The key of the PC page's buttons in the button settings. */
    public static final String KEY_PC_FORBUTTONSETTINGMAP = "toolbarap";

    /** The scenes: a task to handle, one handled, one the user coordinates. */
    public static final String SCENE_TOHANDLE = "toHandle";
    /**
     * SCENE_COORDINATED is "coordinate", not "coordinated". Compare with the constant rather than
     * the constant's name.
     */
    public static final String SCENE_HANDLED = "handled";
    public static final String SCENE_COORDINATED = "coordinate";

    private final String scene;
    /**
     * Stored as given, not copied: changes made through the getter change the map the page passed
     * in. After changing the map, a plugin also calls setModified(true).
     */
    private final Map<String, List<ApprovalButtonSetting>> buttonSettingMap;
    private boolean modified;

    public ApprovalButtonSettingCustomEvent(Object source, String key, String eventName, String eventArgs,
            String scene, Map<String, List<ApprovalButtonSetting>> buttonSettingMap) {
        super(source, key, eventName, eventArgs);
        this.scene = scene;
        this.buttonSettingMap = buttonSettingMap;
    }

    public String getScene() {
        return scene;
    }

    public Map<String, List<ApprovalButtonSetting>> getButtonSettingMap() {
        return buttonSettingMap;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
