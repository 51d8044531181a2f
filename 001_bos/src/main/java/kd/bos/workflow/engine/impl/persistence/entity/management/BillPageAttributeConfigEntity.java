package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * How one field of a bill shows on a node's bill page: the field's number and whether it is
 * hidden.
 */
public class BillPageAttributeConfigEntity {

    /**
     * The field's number, as text; nothing here checks it against the bill.
     */
    protected String fieldnumber;
    /**
     * Defaults to false, so a field with no setting counts as shown.
     */
    protected boolean hide;

    public String getFieldnumber() {
        return fieldnumber;
    }

    public void setFieldnumber(String fieldnumber) {
        this.fieldnumber = fieldnumber;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
