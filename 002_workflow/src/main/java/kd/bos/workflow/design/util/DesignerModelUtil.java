package kd.bos.workflow.design.util;

import kd.bos.form.IFormView;

/**
 * Helpers of the pages that open models and their data.
 */
public class DesignerModelUtil {

    private static final String MAIN_TAB = "_submaintab_";

    private DesignerModelUtil() {
    }

    /**
     * The view, of this view and its parents, that holds the main tab control new pages open in;
     * null when there is none.
     */
    public static IFormView getTabControlView(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            if (v.getControl(MAIN_TAB) != null) {
                return v;
            }
        }
        return null;
    }
}
