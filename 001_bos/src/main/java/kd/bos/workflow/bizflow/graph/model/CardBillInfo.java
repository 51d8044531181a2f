package kd.bos.workflow.bizflow.graph.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill as its card may show it: the bill, whether the viewer may see it and the fields the
 * viewer may not read.
 */
public class CardBillInfo {

    private final DynamicObject bill;
    private final boolean hasPermission;
    /**
     * Starts empty; fields are added through the getter.
     */
    private final Set<String> canNotReadFields = new HashSet<>();

    public CardBillInfo(DynamicObject bill, boolean hasPermission) {
        // bill is null when getBillCardData found no such bill; hasPermission is fixed once set.
        this.bill = bill;
        this.hasPermission = hasPermission;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
