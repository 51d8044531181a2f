package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The relation records of one business or process instance, loaded once and searched in memory
 * by bill and by source bill.
 */
public class CirculateRelationsDBModel {

    private final List<CirculateRelationEntity> relations;

    public CirculateRelationsDBModel(List<CirculateRelationEntity> relations) {
        // The list is kept as given, not copied; rows added to it later are searched too.
        this.relations = relations;
    }

    /**
     * The records of the bill, in load order.
     */
    public List<CirculateRelationEntity> findByBusinessKey(String businessKey) {
        List<CirculateRelationEntity> ret = new ArrayList<>();
        for (CirculateRelationEntity relation : relations) {
            // The key must not be null, or the search throws; records with a null key never match.
            if (businessKey.equals(relation.getBusinessKey())) {
                ret.add(relation);
            }
        }
        return ret;
    }

    /**
     * The records of the bills that came from the source bill, in load order.
     */
    public List<CirculateRelationEntity> findBySourceId(String sourceId) {
        List<CirculateRelationEntity> ret = new ArrayList<>();
        for (CirculateRelationEntity relation : relations) {
            // The source must not be null. A single space finds the records stored without a
            // source.
            if (sourceId.equals(relation.getSourceBillId())) {
                ret.add(relation);
            }
        }
        return ret;
    }
}
