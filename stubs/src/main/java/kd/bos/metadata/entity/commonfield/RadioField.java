// Stand-in for the host platform's radio field metadata: one radio of a group.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field {

    public void setItems(String items) {
        put("items", items);
    }

    public void setGroup(String group) {
        put("group", group);
    }
}
