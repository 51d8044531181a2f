// Stand-in for the host platform's entity property: its name, and the column and table group it
// is stored in.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column the property is stored in; null for a property with no column of its own. */
    default String getAlias() {
        return null;
    }

    /** The table group (side table) the property is stored in; null for the main table. */
    default String getTableGroup() {
        return null;
    }
}
