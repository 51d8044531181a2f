// Stand-in for the host platform's handle of a field shown on a form: its display name.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {

    LocaleString getDisplayName();
}
