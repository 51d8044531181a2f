/*
 * Builds the text of a stacked card from every bill added to it. Each getter reads one field from
 * each bill through the parent's readers, so unreadable fields count as null. Null values are
 * dropped, duplicates collapse in the order first seen, and the rest are comma-joined.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the card of several stacked bills shows: each field's different values, comma-joined.
 */
public class StackedBillCardData extends BillCardData {

    protected List<DynamicObject> bills = new ArrayList<>();

    public void addBill(DynamicObject bill) {
        bills.add(bill);
    }

    public int getCount() {
        return bills.size();
    }

    @Override
    public String getName() {
        // Only bills given to addBill count here; the parent's single bill is not read.
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject b : bills) {
            add(values, referenceName(b, "creator"));
        }
        return join(values);
    }

    @Override
    public String getDepartment() {
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject b : bills) {
            add(values, referenceName(b, "org"));
        }
        return join(values);
    }

    @Override
    public String getStatus() {
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject b : bills) {
            add(values, value(b, "billstatus"));
        }
        return join(values);
    }

    private static void add(Set<String> values, String value) {
        if (value != null) {
            values.add(value);
        }
    }

    /**
     * For example, creators A, A and B give "A,B". If no bill gave a readable value, the result is
     * null, not an empty string.
     */
    private static String join(Set<String> values) {
        return values.isEmpty() ? null : String.join(",", values);
    }
}
