/*
 * Resolves workflow participants through organisational positions. It walks report relations
 * upward to direct or two-level superiors, maps users to their positions in reference orgs with a
 * main-position fallback, and lists report types. getIndirectSuperiorPositions is
 * getSuperiorPositions applied twice with the same report type. Data comes from bos_reportrelation
 * and bos_reporttype through BusinessDataServiceHelper, and from UserServiceHelper.getPosition for
 * user assignments.
 */
package kd.bos.workflow.relservice.position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.participant.PositionRelationParser;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;

public class DefaultWorkflowPositionQuery implements WorkflowPositionQuery {

    private static final Log logger = LogFactory.getLog(PositionRelationParser.class);

    /**
     * 查询岗位在指定汇报类型下的直接上级岗位
     */
    @Override
    public List<Long> getSuperiorPositions(List<Long> positionIds, Long reportTypeId, Map<String, Object> params) {
        List<Long> superPositionIds = new ArrayList<>(positionIds.size());
        if (WfUtils.isEmptyForCollection(positionIds) || WfUtils.isEmpty(reportTypeId)) {
            return superPositionIds;
        }

        QFilter reportTypeIdFilter = new QFilter("reporttype.id", "=", reportTypeId);
        QFilter positionIdFilter = new QFilter("position.id", "in", positionIds);
        // Both filters apply together, so only relations of the given report type whose position
        // is in the input are loaded, through the cache-backed loader.
        Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper.loadFromCache("bos_reportrelation",
            new QFilter[] {reportTypeIdFilter, positionIdFilter});
        if (reportRelationObjMap.isEmpty()) {
            logger.debug(
                ResManager.loadKDString("汇报关系不存在。", "DefaultWorkflowPositionQuery_1", "bos-mservice-permission"));
        } else {
            // Only each relation's superior id is read. A position with no superior adds nothing,
            // and positions sharing a superior add that id once each, so the list can be shorter
            // than the input or hold duplicates.
            reportRelationObjMap.forEach((positionId, positionObj) -> {
                if (positionObj != null && WfUtils.isNotEmpty(positionObj.getLong("superiorposition.id"))) {
                    superPositionIds.add(positionObj.getLong("superiorposition.id"));
                }
            });
        }
        return superPositionIds;
    }

    /**
     * 获取岗位的上级的上级岗位（间接上级）
     */
    @Override
    public List<Long> getIndirectSuperiorPositions(List<Long> positions, Long reportTypeId,
        Map<String, Object> params) {
        List<Long> resultPositions = new ArrayList<Long>();
        if (WfUtils.isEmptyForCollection(positions) || WfUtils.isEmpty(reportTypeId)) {
            return resultPositions;
        }
        // Two hops with one report type: for input [A], with A reporting to B and B to C, the
        // first call yields [B] and the second [C]. If A has no superior, the result stays empty.
        List<Long> superiorPositions = getSuperiorPositions(positions, reportTypeId, params);
        if (WfUtils.isNotEmptyForCollection(superiorPositions)) {
            resultPositions.addAll(getSuperiorPositions(superiorPositions, reportTypeId, params));
        }
        return resultPositions;
    }

    // 获取用户在参照组织下的岗位id，没有匹配时取主岗位
    @Override
    public List<Long> getPosiontsByUserIdsAndOrgIds(List<Long> referencePersons, List<Long> referenceOrgIds,
        Map<String, Object> params) {
        if (WfUtils.isEmptyForCollection(referencePersons)) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> userPositions = UserServiceHelper.getPosition(referencePersons);
        Set<Long> positions = new HashSet<>();
        for (Map<String, Object> userPosition : userPositions) {
            if (userPosition.get("entryentity") == null) {
                logger.info(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_2.getDesc(),
                    userPosition.get("id")));
                // A user without position entries is skipped; positions of the other users are kept.
                continue;
            }
            // Per-user state: mainPosition keeps the latest non-part-time post seen before any
            // match, and hasMatchpPosition blocks the fallback once a post in a reference org is
            // found.
            Long mainPosition = 0L;
            boolean hasMatchpPosition = false;
            List<Map<String, Object>> entryentitys = (List<Map<String, Object>>)userPosition.get("entryentity");
            for (int i = 0, len = entryentitys.size(); i < len; i++) {
                Map<String, Object> entryentity = entryentitys.get(i);
                Long dptId =
                    entryentity.get("dpt") != null ? ((DynamicObject)entryentity.get("dpt")).getLong("id") : null;
                Long postId =
                    entryentity.get("post") != null ? ((DynamicObject)entryentity.get("post")).getLong("id") : null;
                if (WfUtils.isEmpty(postId)) {
                    continue;
                }
                // With a null or empty reference org list no entry matches, so every user goes to
                // the main-position fallback.
                if (WfUtils.isNotEmptyForCollection(referenceOrgIds) && referenceOrgIds.contains(dptId)) {
                    positions.add(postId);
                    hasMatchpPosition = true;
                } else {
                    if (!hasMatchpPosition && Boolean.FALSE.equals(entryentity.get("ispartjob"))) {
                        mainPosition = postId;
                    }
                    // The fallback is decided only on the user's last entry and only if no entry
                    // matched. Example: entries (dpt 10, post 1, part-time) and (dpt 20, post 2,
                    // not part-time) with reference orgs [30] give post 2 at the last entry; with
                    // orgs [10], post 1 matches and post 2 is ignored.
                    if (!hasMatchpPosition && i == len - 1 && WfUtils.isNotEmpty(mainPosition)) {
                        logger.info(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_3.getDesc(),
                            userPosition.get("id")));
                        positions.add(mainPosition);
                    }
                }

            }

        }

        // The set drops posts shared by several users; the returned order is HashSet iteration
        // order.
        return new ArrayList<>(positions);
    }

    @Override
    public LinkedHashMap<Long, ILocaleString> getReportTypes(Set<Object> filterReportTypeIds) {
        LinkedHashMap<Long, ILocaleString> reportTypeMaps = new LinkedHashMap<>();
        List<QFilter> qfilters = new ArrayList<>(1);
        // With no ids given, no filter is added and every bos_reporttype record is loaded.
        if (WfUtils.isNotEmptyForCollection(filterReportTypeIds)) {
            qfilters.add(new QFilter("id", "in", filterReportTypeIds));
        }
        DynamicObject[] reportTypes = BusinessDataServiceHelper.load("bos_reporttype", "id,name",
            qfilters.toArray(new QFilter[0]));

        for (DynamicObject reportType : reportTypes) {
            // The LinkedHashMap keeps the load order, mapping id to localized name.
            reportTypeMaps.put(reportType.getLong("id"), reportType.getLocaleString("name"));
        }
        return reportTypeMaps;
    }

}
