// Stand-in for the host platform's bill entity type: a main entity type whose bills carry a bill
// type in the named field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String billType;

    public BillEntityType(String name, String billType) {
        super(name);
        this.billType = billType;
    }

    public String getBillType() {
        return billType;
    }
}
