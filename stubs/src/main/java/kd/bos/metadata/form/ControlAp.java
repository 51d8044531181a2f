// Stand-in for the host platform's control appearance metadata: key, id, name and size of a
// control built at run time; createControl gives the control's metadata map for the client.
package kd.bos.metadata.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Props;

public abstract class ControlAp extends Props {

    public void setKey(String key) {
        put("key", key);
    }

    public void setId(String id) {
        put("id", id);
    }

    public void setName(LocaleString name) {
        put("name", name);
    }

    public void setWidth(LocaleString width) {
        put("width", width);
    }

    public void setHeight(LocaleString height) {
        put("height", height);
    }

    public Map<String, Object> createControl() {
        return toMap();
    }
}
