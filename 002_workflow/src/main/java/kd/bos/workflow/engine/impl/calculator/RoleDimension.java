package kd.bos.workflow.engine.impl.calculator;

/**
 * A dimension of a workflow role: the slot of the role's rows it fills ("dimension1" to
 * "dimension4") and the base data entity its values come from.
 */
public class RoleDimension {

    /**
     * The slot is kept as text, such as "dimension1"; fastjson fills both fields through the
     * setters.
     */
    private String index;
    private String entityNumber;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
