package kd.bos.workflow.bizflow.graph.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the card of a bill shows: who made it ("creator"), its organization ("org") and its status
 * ("billstatus"); a field the viewer may not read stays empty.
 */
public class BillCardData {

    protected DynamicObject bill;
    protected Set<String> canNotReadFields = new HashSet<>();

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * Fields only accumulate; nothing removes them, and a null set is ignored.
     */
    public void addCanNotReadFields(Set<String> fields) {
        if (fields != null) {
            canNotReadFields.addAll(fields);
        }
    }

    public String getName() {
        return referenceName(bill, "creator");
    }

    public String getDepartment() {
        return referenceName(bill, "org");
    }

    public String getStatus() {
        return value(bill, "billstatus");
    }

    protected String referenceName(DynamicObject bill, String field) {
        if (bill == null || canNotReadFields.contains(field)) {
            return null;
        }
        // A field holding anything other than a reference object, including null, shows as null
        // rather than its raw value.
        Object ref = bill.get(field);
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getString("name") : null;
    }

    protected String value(DynamicObject bill, String field) {
        // A null bill and a hidden field both give null.
        return bill == null || canNotReadFields.contains(field) ? null : bill.getString(field);
    }
}
