package kd.bos.workflow.engine.msg.quantitysum;

/**
 * The counts of to-dos per user and bill type, kept in a summary and corrected by compensation
 * data: PLUS adds a task to the counts.
 */
public class QuantitySummary {

    /**
     * Compared with a compensation row's type; every other value counts as minus one.
     */
    public static final String PLUS = "plus";

    private QuantitySummary() {
    }
}
