package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Set;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * The records of bills flowing into each other in business flows ("wf_circulaterelation").
 */
public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {

    /**
     * Records that the execution's bill reached the element, with the bills it came from.
     */
    void recordCirculateRelationShip(ExecutionEntity execution, FlowElement currentElement);

    /**
     * The trees of bills of the process instance's business, from the bills without a source; with
     * a business key, only the paths through that bill.
     */
    List<BillRelation> getBillCirculateRelations(Long processInstanceId, String businessKey);

    /**
     * Brings the records of the historic activity instance's step up to date.
     */
    void updateCriculateRelation(HistoricActivityInstanceEntity hisActInst);

    /**
     * The records found by a bill's business key and entity number.
     */
    List<CirculateRelationEntity> findCirculateRelationsByEntityAndBusinessKey(String srcBusinessKey,
            String srcEntityNumber);

    /**
     * The records of any of the bills with these business keys.
     */
    List<CirculateRelationEntity> findCirculateRelationsByBusinessKeys(Set<String> tarIds);

    /**
     * Records the business object as made from the source record's bill, at the same step.
     */
    CirculateRelationEntity createCirculateRelationEntity(CirculateRelationEntity src, BusinessObject bo);
}
