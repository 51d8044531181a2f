// Stand-in for the host platform's selected row of a list: the row's primary key (and entry row
// key), with its number and name; its text is the primary key.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private boolean selected;
    private int rowKey;
    private String number;
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, boolean selected) {
        this.primaryKeyValue = primaryKeyValue;
        this.selected = selected;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    /** Stand-in internals: whether the row is selected. */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The row's index in the list. */
    public int getRowKey() {
        return rowKey;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Stand-in internals: the row's place in the list and its entry row, number and name. */
    public ListSelectedRow of(int rowKey, Object entryPrimaryKeyValue, String number, String name) {
        this.rowKey = rowKey;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.number = number;
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
