package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Helpers of the business flows: how their bills relate.
 */
public class BizFlowUtil {

    private BizFlowUtil() {
    }

    /**
     * Whether the node of a bill execution may close on the target bills already found, by the
     * bill relation alone: only a BOTP conversion may have bills left to convert, and its bill has
     * none once it is linked to a bill downstream.
     */
    public static boolean canCloseTask(ExecutionEntity execution, BillRelationshipModel relation) {
        // With no relation, or any relation but BOTP, the node may close at once and no link is
        // loaded.
        if (relation == null || !"botp".equals(relation.getRelationType())) {
            return true;
        }
        // The business key must be a decimal number; any other text throws NumberFormatException
        // here.
        Long billId = Long.valueOf(execution.getBusinessKey());
        Map<Long, BFRowLinkDownNode> links = BFTrackerServiceHelper.loadBillLinkDownNodes(execution.getEntityNumber(),
                new Long[] { billId }, true);
        // The map is keyed by bill id, so true means at least one downstream link was found for
        // this bill.
        return links.containsKey(billId);
    }

    /**
     * The entity's name, remembered in the map for the next call.
     */
    public static String getEntityName(Map<String, String> entityMap, String entityNumber) {
        String name = entityMap.get(entityNumber);
        // A name is looked up once per entity for the life of the caller's map; the map must be
        // writable.
        if (name == null) {
            FormConfig config = FormMetadataCache.getFormConfig(entityNumber);
            // With no form config or no caption, the entity number stands as its name and is
            // cached too, so it is not looked up again.
            name = config == null || config.getCaption() == null ? entityNumber : config.getCaption().getLocaleValue();
            entityMap.put(entityNumber, name);
        }
        return name;
    }

    /**
     * The business keys as numbers.
     */
    public static List<Long> getLongBusinessKeys(Collection<String> businessKeys) {
        // Order and duplicates are kept; one non-numeric key throws and no list is returned.
        List<Long> ret = new ArrayList<>(businessKeys.size());
        for (String businessKey : businessKeys) {
            ret.add(Long.valueOf(businessKey));
        }
        return ret;
    }

    /**
     * The bills the bill was made from directly (by BOTP), their business keys by entity number.
     */
    public static Map<String, Set<String>> getDirectSourceBills(String entityNumber, String businessKey) {
        Map<String, Set<String>> ret = new HashMap<>();
        Long billId = Long.valueOf(businessKey);
        BFRowLinkUpNode node = BFTrackerServiceHelper.loadBillLinkUpNodes(entityNumber, new Long[] { billId }, true)
                .get(billId);
        // A bill with no upstream link gives an empty map, never null.
        if (node == null) {
            return ret;
        }
        for (BFRowId source : node.getSNodes().keySet()) {
            TableDefine table = ConvertMetaServiceHelper.loadTableDefine(source.getMainTableId());
            // A source whose table definition cannot be loaded is left out, since its entity
            // number is unknown.
            if (table != null) {
                // The set drops a bill that several source rows point to, so each bill id appears
                // once per entity.
                ret.computeIfAbsent(table.getEntityNumber(), k -> new HashSet<>())
                        .add(String.valueOf(source.getBillId()));
            }
        }
        return ret;
    }

    /**
     * Shows the relation graph of the bills from the view, in a modal form, the current bill
     * marked.
     */
    public static void showBillRelation(IFormView view, List<BillCard> billCards, String currentEntityNumber,
            String currentBusinessKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BillCirculateRelationConstants.FORMID_BILLRELATION);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The cards reach the form as a JSON string, so only what serializes to JSON reaches the
        // form.
        parameter.setCustomParam(BillCirculateRelationConstants.PARAM_BILLCARDS, SerializationUtils.toJsonString(billCards));
        parameter.setCustomParam(BillCirculateRelationConstants.PARAM_ENTITYNUMBER, currentEntityNumber);
        parameter.setCustomParam(BillCirculateRelationConstants.BUSINESSKEY, currentBusinessKey);
        view.showForm(parameter);
    }
}
