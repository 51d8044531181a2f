package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Standard wording of the workflow's texts; a view's tips tell them on that view.
 */
public class StandardTips {

    private IFormView view;

    private StandardTips() {
    }

    /**
     * The comma that separates the items of a list in a text, such as the names of the current
     * activities.
     */
    public static String getComma() {
        // The full-width comma is the default text; other languages get their translation of the
        // key "StandardTips_comma".
        return ResManager.loadKDString("，", "StandardTips_comma", "bos-wf-engine");
    }

    /**
     * The tips told on the view.
     */
    public static StandardTips view(IFormView view) {
        // The constructor is private, so every instance comes from here; a tip on a null view
        // throws.
        StandardTips tips = new StandardTips();
        tips.view = view;
        return tips;
    }

    /**
     * Tells the user to select a row first.
     */
    public void notSelectRow() {
        view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "StandardTips_notSelectRow", "bos-wf-engine"));
    }

    /**
     * Tells the user that the action takes one row, not the count selected.
     */
    public void selectMultiRow(int count) {
        // The count fills the "%s", so 3 reads as "3".
        view.showTipNotification(String.format(ResManager.loadKDString("只能选择一行数据，当前选择了%s行。",
                "StandardTips_selectMultiRow", "bos-wf-engine"), count));
    }
}
