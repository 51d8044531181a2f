// Stand-in for the host platform's field metadata: key, id and name of a field built at run time.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Props;

public abstract class Field extends Props {

    public void setKey(String key) {
        put("key", key);
    }

    public void setId(String id) {
        put("id", id);
    }

    public void setName(LocaleString name) {
        put("name", name);
    }
}
