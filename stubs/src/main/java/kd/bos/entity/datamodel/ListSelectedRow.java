// Stand-in for the host platform's selected row of a list: the row's primary key and whether it
// is selected; its text is the primary key.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;
    private boolean selected;

    public ListSelectedRow(Object primaryKeyValue, boolean selected) {
        this.primaryKeyValue = primaryKeyValue;
        this.selected = selected;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
