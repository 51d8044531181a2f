// Stand-in for the host platform's entity property: its name, display name and the entity type
// that holds it (a property known only by its name has neither).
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
}
