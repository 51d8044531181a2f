package kd.bos.workflow.bpmn.model;

/**
 * One advanced approval scheme a node offers: the scheme's number.
 */
public class AdvAppScheme {

    protected String schemeNumber;

    public String getSchemeNumber() {
        return schemeNumber;
    }

    /**
     * The number is kept as given; null and empty are not refused.
     */
    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }
}
