package kd.bos.workflow.bpmn.model;

/**
 * How the bills of a sequence flow's source node relate to those of its target node: by BOTP
 * conversion ("botp", with the rule to use or "automatch") or found by an expression
 * ("findByExpression").
 */
public class BillRelationshipModel {

    /**
     * Either "botp" or "findByExpression". conversionMethod goes with the first and expression
     * with the second. These are plain strings, so a misspelt type is not caught here.
     */
    protected String relationType;
    protected String conversionMethod;
    protected String expression;

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    /**
     * The conversion rule's id, or "automatch" to let the conversion find one.
     */
    public String getConversionMethod() {
        return conversionMethod;
    }

    public void setConversionMethod(String conversionMethod) {
        this.conversionMethod = conversionMethod;
    }

    /**
     * The expression giving the target bills' keys, comma-joined.
     */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
