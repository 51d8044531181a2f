// Stand-in for the host platform's entity type: its number (name), display name and table alias.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    String getAlias();
}
