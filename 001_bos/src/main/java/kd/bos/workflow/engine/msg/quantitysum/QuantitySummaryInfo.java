package kd.bos.workflow.engine.msg.quantitysum;

/**
 * One count of a user's summary: how many items of the kind of data ("tohandle", "handled",
 * "transfer", "msg", ...) and the bill type (or message type, or custom folder id) there are.
 */
public class QuantitySummaryInfo {

    private String dataType;
    private String billType;
    private int quantitysum;

    public QuantitySummaryInfo(String dataType, String billType, int quantitysum) {
        this.dataType = dataType;
        this.billType = billType;
        this.quantitysum = quantitysum;
    }

    public String getDataType() {
        return dataType;
    }

    public String getBillType() {
        return billType;
    }

    public int getQuantitysum() {
        return quantitysum;
    }

    public void setQuantitysum(int quantitysum) {
        // Only the count can change; the data type and bill type stay as constructed.
        this.quantitysum = quantitysum;
    }

    @Override
    public String toString() {
        // For example, "tohandle/a:3"; null fields print as "null".
        return String.format("%s/%s:%s", dataType, billType, quantitysum);
    }
}
