// Stand-in for the host platform's attachment field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class AttachmentProp extends FieldProp {

    public AttachmentProp(String name, LocaleString displayName, IDataEntityType parent) {
        super(name, displayName, parent);
    }
}
