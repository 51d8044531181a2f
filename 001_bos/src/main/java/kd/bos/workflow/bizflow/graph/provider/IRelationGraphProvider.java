/*
 * Declares one contract for producing the list of bill relations that a relation graph displays.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;

public interface IRelationGraphProvider {
	List<BillRelation> getBillRelations(StringBuilder tip, boolean loadOtherRelations);
}
