package kd.bos.workflow.bizflow.graph.render;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;

/**
 * Lays out the bill relation graph: the related bills as cards, connected by flows, with the
 * current bill marked.
 */
public interface IBillRelationGraphRender {

    /**
     * The graph of the relations, the bill with the business key marked.
     */
    @Deprecated
    BillRelationGraphData getBillRelationModel(List<BillRelation> billRelations, String highLightBusinessKey,
            String appId);

    /**
     * The graph of the relations, the bill of the entity with the business key marked.
     */
    BillRelationGraphData getBillRelationModel(List<BillRelation> billRelations, String linkEntityNumber,
            String highLightBusinessKey, String appId);
}
