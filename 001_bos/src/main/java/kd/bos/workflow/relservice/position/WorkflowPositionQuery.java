package kd.bos.workflow.relservice.position;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Answers the position lookups of the participant calculation: superiors along a report type and
 * the positions users hold. Implementations are extensions looked up by name.
 */
public interface WorkflowPositionQuery {

    /**
     * The direct superior positions of the positions under the report type.
     */
    List<Long> getSuperiorPositions(List<Long> positionIds, Long reportTypeId, Map<String, Object> params);

    /**
     * The superiors of the direct superiors of the positions under the report type.
     */
    List<Long> getIndirectSuperiorPositions(List<Long> positions, Long reportTypeId, Map<String, Object> params);

    /**
     * The positions the users hold in the reference organizations, or their main positions.
     */
    List<Long> getPosiontsByUserIdsAndOrgIds(List<Long> referencePersons, List<Long> referenceOrgIds,
        Map<String, Object> params);

    /**
     * The names of the report types by id; all report types when no ids are given.
     */
    LinkedHashMap<Long, ILocaleString> getReportTypes(Set<Object> filterReportTypeIds);
}
