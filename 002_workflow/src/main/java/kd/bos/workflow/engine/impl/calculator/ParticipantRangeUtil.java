package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The user pick lists offered when participants are chosen.
 */
public class ParticipantRangeUtil {

    private ParticipantRangeUtil() {
    }

    /**
     * The list filter of the filters; null when there is none.
     */
    public static ListFilterParameter getListFilterParameter(List<QFilter> qFilters) {
        if (qFilters == null || qFilters.isEmpty()) {
            return null;
        }
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.setQFilters(new ArrayList<>(qFilters));
        return parameter;
    }

    /**
     * A pick list of users with the caption, the selected users preselected, closing to the
     * callback.
     */
    public static ListShowParameter getFormParameterForNormal(Boolean isMultiSelect, CloseCallBack closeCallBack,
            String caption, String[] selectedPersonValues) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", Boolean.TRUE.equals(isMultiSelect));
        parameter.setCaption(caption);
        parameter.setCloseCallBack(closeCallBack);
        if (selectedPersonValues != null && selectedPersonValues.length > 0) {
            Object[] userIds = new Object[selectedPersonValues.length];
            for (int i = 0; i < selectedPersonValues.length; i++) {
                userIds[i] = Long.valueOf(selectedPersonValues[i]);
            }
            parameter.setSelectedRows(userIds);
        }
        return parameter;
    }
}
