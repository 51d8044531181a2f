package kd.bos.workflow.engine.rule.expression.property;

/**
 * A property an expression is made of, as the expression editor describes it: the kind of control
 * that holds its value ("number", "date", ...).
 */
public class ExpressionProperty {

    /**
     * Compared without regard to case by isExpressionDateType, where null counts as not a date.
     */
    private String controlType;

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }
}
