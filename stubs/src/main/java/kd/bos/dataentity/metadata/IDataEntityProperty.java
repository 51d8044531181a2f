// Stand-in for the host platform's entity property: its name, display name and the entity type
// that holds it (a property known only by its name has neither), and the column and table group it
// is stored in.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    default LocaleString getDisplayName() {
        return null;
    }

    default IDataEntityType getParent() {
        return null;
    }

    /** The column the property is stored in; null for a property with no column of its own. */
    default String getAlias() {
        return null;
    }

    /** The table group (side table) the property is stored in; null for the main table. */
    default String getTableGroup() {
        return null;
    }
}
