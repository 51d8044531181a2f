// Stand-in for the host platform's toolbar item appearance metadata: a button built at run time,
// with its dropdown items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp {

    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public BarItemAp() {
        put("dropdownItems", dropdownItems);
    }

    public void setButtonStyle(int buttonStyle) {
        put("buttonStyle", buttonStyle);
    }

    public void setRadius(String radius) {
        put("radius", radius);
    }

    public void setOperationStyle(int operationStyle) {
        put("operationStyle", operationStyle);
    }

    public void setBackColor(String backColor) {
        put("backColor", backColor);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
