// Stand-in for the host platform's base data field property: a field referring to one row of a
// base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, LocaleString displayName, IDataEntityType parent, String baseEntityId) {
        super(name, displayName, parent);
        this.baseEntityId = baseEntityId;
    }

    /** The entity number of the base data referred to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
