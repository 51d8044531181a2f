// Stand-in for the host platform's BOTP tracker service: the links between bills are the
// "botp_billtracker" rows of the in-memory store, each a source row (main table "stableid", bill
// "sbillid", entry row "sid", 0 for the whole bill) and the target row made from it ("ttableid",
// "tbillid", "tid"). From a whole bill the links of all its rows are followed, from an entry row
// those made from that row; a bill already on the path is not followed again.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /**
     * The link-down tree of each bill that has targets, by bill id; onlyDirect stops at the
     * direct targets.
     */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds,
            boolean onlyDirect) {
        Map<Long, BFRowLinkDownNode> ret = new LinkedHashMap<>();
        Long tableId = ConvertMetaServiceHelper.mainTableId(entityNumber, false);
        if (tableId == null) {
            return ret;
        }
        for (Long billId : billIds) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(tableId, 0L, billId));
            Set<String> path = new HashSet<>();
            path.add(tableId + "." + billId);
            addTargets(node, path, onlyDirect);
            if (!node.getTNodes().isEmpty()) {
                ret.put(billId, node);
            }
        }
        return ret;
    }

    private static void addTargets(BFRowLinkDownNode node, Set<String> path, boolean onlyDirect) {
        BFRowId row = node.getRowId();
        QFilter from = new QFilter("stableid", "=", row.getMainTableId()).and("sbillid", "=", row.getBillId());
        if (row.getEntryId() != 0L) {
            from.and("sid", "=", row.getEntryId());
        }
        for (DynamicObject link : DataStore.find("botp_billtracker", new QFilter[] {from})) {
            BFRowId target = new BFRowId(link.getLong("ttableid"), link.getLong("tid"), link.getLong("tbillid"));
            String billKey = target.getMainTableId() + "." + target.getBillId();
            if (path.contains(billKey) || node.getTNodes().containsKey(target)) {
                continue;
            }
            BFRowLinkDownNode child = new BFRowLinkDownNode(target);
            node.getTNodes().put(target, child);
            if (!onlyDirect) {
                path.add(billKey);
                addTargets(child, path, false);
                path.remove(billKey);
            }
        }
    }

    /**
     * The link-down tree of each entry row that has targets, by entry row id: the bills made from
     * the row, and onward from those bills unless onlyDirect.
     */
    public static Map<Long, BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] entryIds,
            boolean onlyDirect) {
        Map<Long, BFRowLinkDownNode> ret = new LinkedHashMap<>();
        Long tableId = ConvertMetaServiceHelper.mainTableId(entityNumber, false);
        if (tableId == null) {
            return ret;
        }
        for (Long entryId : entryIds) {
            BFRowLinkDownNode node = null;
            for (DynamicObject link : DataStore.find("botp_billtracker", new QFilter[] {
                new QFilter("stableid", "=", tableId), new QFilter("sid", "=", entryId)})) {
                if (node == null) {
                    node = new BFRowLinkDownNode(new BFRowId(tableId, entryId, link.getLong("sbillid")));
                }
                BFRowId target = new BFRowId(link.getLong("ttableid"), link.getLong("tid"), link.getLong("tbillid"));
                BFRowLinkDownNode child = new BFRowLinkDownNode(target);
                node.getTNodes().put(target, child);
                if (!onlyDirect) {
                    Set<String> path = new HashSet<>();
                    path.add(tableId + "." + link.getLong("sbillid"));
                    path.add(target.getMainTableId() + "." + target.getBillId());
                    addTargets(child, path, false);
                }
            }
            if (node != null) {
                ret.put(entryId, node);
            }
        }
        return ret;
    }

    /**
     * The link-up tree of each bill that has sources, by bill id; onlyDirect stops at the direct
     * sources.
     */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds,
            boolean onlyDirect) {
        Map<Long, BFRowLinkUpNode> ret = new LinkedHashMap<>();
        Long tableId = ConvertMetaServiceHelper.mainTableId(entityNumber, false);
        if (tableId == null) {
            return ret;
        }
        for (Long billId : billIds) {
            BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(tableId, 0L, billId));
            Set<String> path = new HashSet<>();
            path.add(tableId + "." + billId);
            addSources(node, path, onlyDirect);
            if (!node.getSNodes().isEmpty()) {
                ret.put(billId, node);
            }
        }
        return ret;
    }

    private static void addSources(BFRowLinkUpNode node, Set<String> path, boolean onlyDirect) {
        BFRowId row = node.getRowId();
        for (DynamicObject link : DataStore.find("botp_billtracker", new QFilter[] {
            new QFilter("ttableid", "=", row.getMainTableId()), new QFilter("tbillid", "=", row.getBillId())})) {
            BFRowId source = new BFRowId(link.getLong("stableid"), link.getLong("sid"), link.getLong("sbillid"));
            String billKey = source.getMainTableId() + "." + source.getBillId();
            if (path.contains(billKey) || node.getSNodes().containsKey(source)) {
                continue;
            }
            BFRowLinkUpNode parent = new BFRowLinkUpNode(source);
            node.getSNodes().put(source, parent);
            if (!onlyDirect) {
                path.add(billKey);
                addSources(parent, path, false);
                path.remove(billKey);
            }
        }
    }

    /** Every bill downstream of the bills, by entity number. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> ret = new HashMap<>();
        Map<Long, String> entities = new HashMap<>();
        for (BFRowLinkDownNode node : loadBillLinkDownNodes(entityNumber, billIds, false).values()) {
            collect(node, ret, entities);
        }
        return ret;
    }

    private static void collect(BFRowLinkDownNode node, Map<String, HashSet<Long>> ret, Map<Long, String> entities) {
        for (BFRowLinkDownNode child : node.getTNodes().values()) {
            Long tableId = child.getRowId().getMainTableId();
            String entity = entities.computeIfAbsent(tableId, id -> {
                TableDefine table = ConvertMetaServiceHelper.loadTableDefine(id);
                return table == null ? null : table.getEntityNumber();
            });
            if (entity != null) {
                ret.computeIfAbsent(entity, k -> new HashSet<>()).add(child.getRowId().getBillId());
            }
            collect(child, ret, entities);
        }
    }

    /** Stand-in internals: records that the target bill was made from the source bill. */
    static void addLink(Long sourceTableId, Long sourceBillId, Long targetTableId, Long targetBillId) {
        DynamicObject link = DataStore.newObject("botp_billtracker");
        link.set("stableid", sourceTableId);
        link.set("sbillid", sourceBillId);
        link.set("sid", 0L);
        link.set("ttableid", targetTableId);
        link.set("tbillid", targetBillId);
        link.set("tid", 0L);
        DataStore.save(link);
    }
}
