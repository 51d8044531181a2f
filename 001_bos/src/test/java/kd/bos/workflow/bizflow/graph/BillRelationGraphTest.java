/*
 * Builds small chains of bills in the store and checks the relation trees built from
 * botp_billtracker links by BOTPRelationGraphUtil and BusinessKeyRelationGraphProvider. Each link
 * row records the source and target table ids, bill ids and entry row ids. table registers a
 * botp_tabledefine row for an entity number on first use and returns the same row afterwards.
 * describe flattens a tree into "billNo[child, child]" text, so one assertion compares a whole
 * tree shape.
 */
package kd.bos.workflow.bizflow.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.provider.BusinessKeyRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.util.BOTPRelationGraphUtil;

class BillRelationGraphTest {

    /**
     * Alternating field names and values, saved at once so the row has its id.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    /**
     * Looks the table up by entity number and creates it, with entitykey equal to the number, only
     * when none exists; otherwise the first match's id is returned.
     */
    private static long table(String entityNumber) {
        List<DynamicObject> tables = new ArrayList<>();
        for (DynamicObject t : BusinessDataServiceHelper.load("botp_tabledefine", "id",
                new QFilter[] { new QFilter("entitynumber", "=", entityNumber) })) {
            tables.add(t);
        }
        return tables.isEmpty() ? row("botp_tabledefine", "entitynumber", entityNumber, "entitykey", entityNumber)
                .getLong("id") : tables.get(0).getLong("id");
    }

    private static DynamicObject bill(String entityNumber, String billNo) {
        return row(entityNumber, "billno", billNo);
    }

    /**
     * Row ids of 0 link whole bills.
     */
    private static void link(DynamicObject source, DynamicObject target) {
        link(source, 0L, target, 0L);
    }

    /** A link from the entry row sid of the source bill to the row tid of the target bill (0 for a whole bill). */
    private static void link(DynamicObject source, long sid, DynamicObject target, long tid) {
        row("botp_billtracker", "stableid", table(source.getDataEntityType().getName()), "sbillid",
                source.getLong("id"), "sid", sid, "ttableid", table(target.getDataEntityType().getName()), "tbillid",
                target.getLong("id"), "tid", tid);
    }

    /**
     * Recursive: a leaf is just its bill number, and children are rendered through List.toString,
     * e.g. PO-1 over DN-1[IV-1] and DN-2 gives "PO-1[DN-1[IV-1], DN-2]".
     */
    private static String describe(BillRelation relation) {
        StringBuilder sb = new StringBuilder(relation.getBillNo());
        if (!relation.getTargets().isEmpty()) {
            List<String> targets = new ArrayList<>();
            for (BillRelation target : relation.getTargets()) {
                targets.add(describe(target));
            }
            sb.append(targets);
        }
        return sb.toString();
    }

    @Test
    void theLinksAreFollowedUpAndDownFromTheBill() {
        DynamicObject contract = bill("pe_contract", "CT-1");
        DynamicObject order = bill("pe_order", "PO-1");
        DynamicObject delivery = bill("pe_delivery", "DN-1");
        DynamicObject backorder = bill("pe_delivery", "DN-2");
        DynamicObject invoice = bill("pe_invoice", "IV-1");
        link(contract, order);
        link(order, delivery);
        link(order, backorder);
        link(delivery, invoice);
        // Ties the order to activity instance 777, which the test expects on the order's node in
        // the tree.
        row("wf_circulaterelation", "entitynumber", "pe_order", "businesskey", order.getString("id"), "actinstid", 777L);
        StringBuilder tip = new StringBuilder();

        // The query starts at the order, yet the single root is the contract: links are followed
        // up to the topmost source and then down again.
        List<BillRelation> roots = BOTPRelationGraphUtil.getBillRelations("pe_order", order.getString("id"), tip);

        assertEquals(1, roots.size());
        assertEquals("CT-1[PO-1[DN-1[IV-1], DN-2]]", describe(roots.get(0)));
        BillRelation orderNode = roots.get(0).getTargets().get(0);
        assertEquals(Long.valueOf(777L), orderNode.getActivityInstId());
        // Nothing was cut off, so no tip is written.
        assertEquals("", tip.toString());
    }

    @Test
    void aBillAppearsOnceUnderItsSourceWithTheBillsMadeFromEachOfItsRows() {
        DynamicObject order = bill("pe_order", "PO-7");
        DynamicObject delivery = bill("pe_delivery", "DN-7");
        DynamicObject first = bill("pe_invoice", "IV-71");
        DynamicObject second = bill("pe_invoice", "IV-72");
        // Order row 701 feeds delivery rows 711 and 712; IV-71 is made from both of those rows,
        // and IV-72 from 712 only.
        link(order, 701L, delivery, 711L);
        link(order, 701L, delivery, 712L);
        link(delivery, 711L, first, 0L);
        link(delivery, 712L, second, 0L);
        link(delivery, 712L, first, 0L);

        // DN-7 appears once despite two links, and IV-71 once despite coming from two rows.
        assertEquals("PO-7[DN-7[IV-71, IV-72]]",
                describe(BOTPRelationGraphUtil.getBillRelations("pe_order", order.getString("id"), new StringBuilder()).get(0)));
        // Starting from entry row 701 of the order gives the same tree as starting from the whole
        // bill.
        assertEquals("PO-7[DN-7[IV-71, IV-72]]", describe(BOTPRelationGraphUtil.getBillRelations("pe_order",
                new SelectedRowData(order.getString("id"), "entryentity", 701L), new StringBuilder(), false).get(0)));
    }

    @Test
    void theWalkStopsWithATipWhereALevelIsFull() {
        DynamicObject request = bill("pe_request", "RQ-1");
        DynamicObject first = bill("pe_quote", "QT-1");
        DynamicObject second = bill("pe_quote", "QT-2");
        link(request, first);
        link(request, second);
        // An enabled custom relation from pe_request to pe_budget marks the root as having a
        // custom relation, even though no budget bill exists.
        row("bpm_billrelationmodel", "enable", true, "relationtype", "custom", "srcbill", "pe_request", "targetbill",
                "pe_budget");
        // A level limit of 1 keeps only the first quote under the request and sets the truncation
        // tip; the row is deleted in finally so other tests are not limited.
        DynamicObject limit = row("wf_confcenter", "key", "workflow.billRelation.levelMaxCount", "value", "1");
        try {
            StringBuilder tip = new StringBuilder();
            List<BillRelation> roots = new BusinessKeyRelationGraphProvider("pe_request", request.getString("id"))
                    .getBillRelations(tip, true);

            assertEquals("RQ-1[QT-1]", describe(roots.get(0)));
            assertTrue(roots.get(0).isHasCustomRelation());
            // The expected tip text is the provider's message for a level that hit its limit.
            assertEquals("数据量已超过最大限制，仅展示部分数据。", tip.toString());
        } finally {
            DeleteServiceHelper.delete("wf_confcenter", new QFilter[] { new QFilter("id", "=", limit.getPkValue()) });
        }
    }
}
