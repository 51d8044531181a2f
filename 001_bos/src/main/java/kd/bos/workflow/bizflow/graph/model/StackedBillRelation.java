package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Several bills of one entity (and bill type) at the same level of the graph, drawn as one stacked
 * card.
 */
public class StackedBillRelation extends BillRelation {

    /**
     * Filled through the getter; createStackedBillRelation adds the keys in the order of the bills
     * given.
     */
    protected List<String> stackedBusKeys = new ArrayList<>();
    protected String layoutFormId;
    protected StackedBillCardData stackedCardData;

    public List<String> getStackedBusKeys() {
        return stackedBusKeys;
    }

    /**
     * The layout the stacked bills are shown in.
     */
    public String getLayoutFormId() {
        return layoutFormId;
    }

    public void setLayoutFormId(String layoutFormId) {
        this.layoutFormId = layoutFormId;
    }

    @Override
    public StackedBillCardData getCardData() {
        // Made on first call and kept; this override never fills the inherited card data field.
        if (stackedCardData == null) {
            stackedCardData = new StackedBillCardData();
        }
        return stackedCardData;
    }
}
