// Stand-in for the host platform's flex panel appearance metadata: a panel of controls built at
// run time.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public FlexPanelAp() {
        put("items", items);
    }

    public List<ControlAp> getItems() {
        return items;
    }
}
