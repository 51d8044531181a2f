package kd.bos.workflow.bizflow.graph.model;

/**
 * The plugins the cards of an entity's bills use: the one that tells the push status shown on
 * their outgoing flows.
 */
public class BillCardPlugin {

    private final String pushStatusPlugin;

    public BillCardPlugin(String pushStatusPlugin) {
        // Fixed once set; getBillRelationCardPlugin makes one per entity that has a settings
        // record.
        this.pushStatusPlugin = pushStatusPlugin;
    }

    public String getPushStatusPlugin() {
        return pushStatusPlugin;
    }
}
