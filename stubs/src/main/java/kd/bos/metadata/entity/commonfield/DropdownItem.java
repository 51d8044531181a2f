// Stand-in for the host platform's dropdown item metadata of a toolbar item.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Props;

public class DropdownItem extends Props {

    public void setKey(String key) {
        put("key", key);
    }

    public void setTitle(LocaleString title) {
        put("title", title);
    }
}
