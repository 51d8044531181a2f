package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Standard wording of the workflow's texts.
 */
public class StandardTips {

    private StandardTips() {
    }

    /**
     * The comma that separates the items of a list in a text, such as the names of the current
     * activities.
     */
    public static String getComma() {
        return ResManager.loadKDString("，", "StandardTips_comma", "bos-wf-engine");
    }
}
