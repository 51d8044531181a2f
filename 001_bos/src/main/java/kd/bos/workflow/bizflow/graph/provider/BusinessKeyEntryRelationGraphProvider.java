package kd.bos.workflow.bizflow.graph.provider;

import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;

/**
 * The bill relations of one entry row of a bill: downstream only the bills made from that row are
 * followed; upstream the bill's sources, as for the whole bill.
 */
public class BusinessKeyEntryRelationGraphProvider extends BusinessKeyRelationGraphProvider {

    protected SelectedRowData rowData;

    public BusinessKeyEntryRelationGraphProvider(String entityNumber, SelectedRowData rowData) {
        super(entityNumber, rowData.getBusinessKey());
        this.rowData = rowData;
    }

    @Override
    protected void initBillLinkDownRelation(BOTPRelationParamData paramData, BillRelation current) {
        Long entryId = rowData.getEntryPrimaryKey();
        Map<Long, BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadLinkDownNodes(this.billEntityNumber,
                new Long[] { entryId }, false);
        BFRowLinkDownNode linkDownNode = downNodes.get(entryId);
        // A row with nothing made from it leaves the relation without targets and the levels
        // untouched.
        if (linkDownNode == null) {
            return;
        }
        // The start bill sits at level 0 and counts once there, before any target is checked
        // against the limits.
        paramData.setBillLevel(this.billPrimaryKey, 0);
        paramData.increaseLevelCount(0);
        addTargets(linkDownNode, current, paramData);
    }

    /**
     * Hangs the bills linked from the node under the relation, each bill once with the bills made
     * from each of its rows, until a limit is hit.
     */
    private void addTargets(BFRowLinkDownNode linkDownNode, BillRelation current, BOTPRelationParamData paramData) {
        for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : linkDownNode.getTNodes().entrySet()) {
            String businessKey = String.valueOf(entry.getKey().getBillId());
            BillRelation child = getTarget(current, businessKey);
            // A null result means the bill is new here: only then is it checked against the limits
            // and added; a bill found again just gets more targets.
            if (child == null) {
                TableDefine tableDefine = getTableDefine(entry.getKey().getMainTableId());
                if (checkOverload(paramData, current,
                        BizFlowGraphUtil.getUniqueKey(tableDefine.getEntityNumber(), businessKey))) {
                    // Past a limit the rest of this node's links are skipped; the callers' loops
                    // go on with their own links.
                    break;
                }
                child = createBillRelation(tableDefine.getEntityNumber(), businessKey,
                        paramData.getEntityMap());
                current.getTargets().add(child);
            }
            addTargets(entry.getValue(), child, paramData);
        }
    }
}
