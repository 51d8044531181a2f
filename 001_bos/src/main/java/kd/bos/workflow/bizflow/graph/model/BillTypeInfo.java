package kd.bos.workflow.bizflow.graph.model;

/**
 * A bill type as the graph shows it: its name and the layout of its bills.
 */
public class BillTypeInfo {

    private final String name;
    private final String layout;

    /**
     * Both values are fixed once set; getBillTypeInfos makes one per loaded bill type.
     */
    public BillTypeInfo(String name, String layout) {
        this.name = name;
        this.layout = layout;
    }

    public String getName() {
        return name;
    }

    public String getLayout() {
        return layout;
    }
}
