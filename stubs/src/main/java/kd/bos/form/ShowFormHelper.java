// Stand-in for the host platform's show form helper: the show parameter of a list to pick rows of
// a bill or base data.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** A modal pick list of the entity's rows. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** A modal pick list; the stand-in shows every row, whatever the enable filter. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int enableFilter) {
        return createShowListForm(formId, isMultiSelect);
    }
}
