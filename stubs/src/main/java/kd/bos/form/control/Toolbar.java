// Stand-in for the host platform's toolbar control: items can be added to it at run time.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Toolbar extends Control {

    /**
     * Adds items (control metadata maps) after the toolbar's items; recorded on the view as
     * "items".
     */
    @SuppressWarnings("unchecked")
    public void addControls(List<Map<String, Object>> items) {
        List<Map<String, Object>> all = new ArrayList<>();
        Object added = getClientProperty("items");
        if (added instanceof List) {
            all.addAll((List<Map<String, Object>>) added);
        }
        all.addAll(items);
        setClientProperty("items", all);
    }
}
