package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * The range of users a handler may name for a node ("person range"), as the approval pages keep
 * it in their page cache by the node's id: the users allowed ("btnAllowNextPerson_allow_list"),
 * those left out ("btnAllowNextPerson_blackList_list") and those always named
 * ("btnAllowNextPerson_allow_required_list"), each a JSON list of user ids; and the user lists
 * the pages show to choose from.
 */
public class ParticipantRangeUtil {

    /**
     * Each key gets the node's id appended, e.g. "btnAllowNextPerson_allow_list" + "UserTask1".
     */
    private static final String ALLOW_LIST = "btnAllowNextPerson_allow_list";
    private static final String BLACK_LIST = "btnAllowNextPerson_blackList_list";
    private static final String REQUIRED_LIST = "btnAllowNextPerson_allow_required_list";

    private ParticipantRangeUtil() {
    }

    /**
     * The node of the id in the model the process instance runs (a scheme has no model of its
     * own), when it is handled by people; else null.
     */
    public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String nodeId,
            Long schemeId) {
        // The node comes from the model the instance runs, and schemeId plays no part. A node of
        // another kind gives null.
        FlowElement element = WfUtils.getWfService().getRepositoryService()
                .getBpmnModel(processDefinitionId, processInstanceId).getFlowElement(nodeId);
        return element instanceof UserTask ? (UserTask) element : null;
    }

    /**
     * The person range of the node for the page cache, from its participant settings when its
     * range is open: the users of the range (unless users outside it may be added), those who must
     * be named and those left out.
     */
    public static Map<String, String> setPageCacheForAllowNextPerson(UserTask element, VariableScope execution,
            String nodeId, String businessKey) {
        Map<String, String> cacheMap = new HashMap<>();
        // A missing node, no participant setting, or a closed range leaves the map empty, so the
        // pages apply no range.
        ParticipatantModel participant = element == null ? null : element.getParticipant();
        if (participant != null && participant.isPersonRangeOpen()) {
            // When users outside the range may be added, or the range lists nobody, no allow list
            // is cached. getQFilters then adds no "in" filter.
            if (!participant.isAllowAddPerson() && !participant.getPersonRange().isEmpty()) {
                cacheMap.put(ALLOW_LIST + nodeId, SerializationUtils.toJsonString(participant.getPersonRange()));
            }
            // The required and left-out lists are cached whenever the range is open, even when
            // they are empty.
            cacheMap.put(REQUIRED_LIST + nodeId, SerializationUtils.toJsonString(participant.getMustPerson()));
            cacheMap.put(BLACK_LIST + nodeId, SerializationUtils.toJsonString(participant.getBlackPerson()));
        }
        return cacheMap;
    }

    /**
     * The users always named that are not left out.
     */
    public static List<Object> getRequiredSelectedPersonValues(List<?> blackList, String nodeId,
            List<?> requiredPerson) {
        List<Object> required = new ArrayList<>();
        if (requiredPerson != null) {
            for (Object userId : requiredPerson) {
                // Ids are compared as Longs, so "1001" and 1001 count as the same user.
                if (blackList == null || !contains(blackList, userId)) {
                    required.add(userId);
                }
            }
        }
        return required;
    }

    /**
     * The filters of the users the node's range lets the handler choose from: the allowed users
     * (and those chosen already), less those left out.
     */
    public static List<QFilter> getQFilters(Map<String, String> cacheMap, String nodeId, List<Object> selectedValues) {
        List<QFilter> filters = new ArrayList<>();
        List<?> allowList = getList(cacheMap, ALLOW_LIST + nodeId);
        if (allowList != null) {
            // Chosen users are added, so a user chosen already stays selectable even outside the
            // allowed list. The set drops duplicates.
            Set<Object> allowed = new LinkedHashSet<>(toLongs(allowList));
            if (selectedValues != null) {
                allowed.addAll(toLongs(selectedValues));
            }
            filters.add(new QFilter("id", "in", allowed));
        }
        List<?> blackList = getList(cacheMap, BLACK_LIST + nodeId);
        // An empty left-out list adds no filter.
        if (blackList != null && !blackList.isEmpty()) {
            filters.add(new QFilter("id", "not in", toLongs(blackList)));
        }
        return filters;
    }

    /**
     * The users shown chosen: those chosen already and those always named, less those left out;
     * null when there are none.
     */
    public static Object[] getFinalSelectedPersonValues(Map<String, String> cacheMap, String nodeId,
            List<Object> selectedValues) {
        List<?> blackList = getList(cacheMap, BLACK_LIST + nodeId);
        Set<Object> selected = new LinkedHashSet<>();
        if (selectedValues != null) {
            // Chosen users come first in the order given, then the required users not yet present.
            // For example, chosen [3, 5] with 5 left out and required [7] gives [3, 7].
            for (Object userId : toLongs(selectedValues)) {
                if (blackList == null || !contains(blackList, userId)) {
                    selected.add(userId);
                }
            }
        }
        selected.addAll(toLongs(getRequiredSelectedPersonValues(blackList, nodeId, getList(cacheMap,
                REQUIRED_LIST + nodeId))));
        return selected.isEmpty() ? null : selected.toArray();
    }

    /**
     * The list filter of the filters; null when there are none.
     */
    public static ListFilterParameter getListFilterParameter(List<QFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.setQFilters(filters);
        return parameter;
    }

    /**
     * A pick list of users with the caption, the selected users preselected, closing to the
     * callback.
     */
    public static ListShowParameter getFormParameterForNormal(Boolean isMultiSelect, CloseCallBack closeCallBack,
            String caption, String[] selectedPersonValues) {
        // Multi-select happens only when isMultiSelect is TRUE; null means single select.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", Boolean.TRUE.equals(isMultiSelect));
        parameter.setCaption(caption);
        parameter.setCloseCallBack(closeCallBack);
        if (selectedPersonValues != null && selectedPersonValues.length > 0) {
            Object[] userIds = new Object[selectedPersonValues.length];
            for (int i = 0; i < selectedPersonValues.length; i++) {
                // Each value must be a decimal user id, or Long.valueOf throws
                // NumberFormatException.
                userIds[i] = Long.valueOf(selectedPersonValues[i]);
            }
            parameter.setSelectedRows(userIds);
        }
        return parameter;
    }

    /**
     * The list of users to choose from on the phone; the callback is told of the choice.
     */
    public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter parameter,
            CloseCallBack closeCallBack) {
        // A form id the caller set is kept; only a missing one falls back to the user list.
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId("bos_user");
        }
        // The list always floats, whatever show type the caller set.
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * As getAllowPersonParameterForMob, with the users chosen already and the filters of the users
     * to choose from.
     */
    public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter parameter,
            CloseCallBack closeCallBack, List<Object> selectedValues, List<QFilter> filters) {
        if (selectedValues != null && !selectedValues.isEmpty()) {
            // The values are converted to Longs, which drops the entries toLongs skips before
            // preselecting.
            parameter.setSelectedRows(toLongs(selectedValues).toArray());
        }
        ListFilterParameter filter = getListFilterParameter(filters);
        if (filter != null) {
            parameter.setListFilterParameter(filter);
        }
        // Delegating last keeps the form, show type and callback set in one place.
        return getAllowPersonParameterForMob(parameter, closeCallBack);
    }

    private static List<?> getList(Map<String, String> cacheMap, String key) {
        // The cached value is a JSON string. A null map gives null, which callers read as "no
        // list".
        return cacheMap == null ? null : WfUtils.transferToTypeValueFromStringValue(cacheMap.get(key), List.class);
    }

    private static List<Long> toLongs(List<?> values) {
        List<Long> ids = new ArrayList<>();
        for (Object value : values) {
            // Only entries passing WfUtils.isNotEmptyString are kept. Each is parsed from its
            // string form, e.g. "12" to 12L; a non-numeric entry throws NumberFormatException.
            if (WfUtils.isNotEmptyString(value)) {
                ids.add(Long.valueOf(value.toString()));
            }
        }
        return ids;
    }

    private static boolean contains(List<?> list, Object userId) {
        // The whole list is converted on every call. userId must be non-null and numeric.
        return toLongs(list).contains(Long.valueOf(userId.toString()));
    }
}
