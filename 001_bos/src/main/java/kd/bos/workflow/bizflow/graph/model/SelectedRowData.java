package kd.bos.workflow.bizflow.graph.model;

/**
 * A row chosen on a bill: the bill's business key and the key and id of its entry row.
 */
public class SelectedRowData {

    private final String businessKey;
    private final String entryKey;
    private final Long entryPrimaryKey;

    /**
     * All fixed once set. The entry provider passes the business key to its parent and looks up
     * link-down nodes by the row id.
     */
    public SelectedRowData(String businessKey, String entryKey, Long entryPrimaryKey) {
        this.businessKey = businessKey;
        this.entryKey = entryKey;
        this.entryPrimaryKey = entryPrimaryKey;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Long getEntryPrimaryKey() {
        return entryPrimaryKey;
    }
}
