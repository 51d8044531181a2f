package kd.bos.workflow.management.plugin;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;

/**
 * Helpers of the workflow's pages that pick base data.
 */
public class WfCustomReportRelationUtil {

    private WfCustomReportRelationUtil() {
    }

    /**
     * The pick list of the base data entity, shown in the list form given.
     */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, String formId) {
        // The list keeps the entity to pick from but is shown in the given form instead.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entityNumber, isMultiSelect);
        parameter.setFormId(formId);
        return parameter;
    }
}
