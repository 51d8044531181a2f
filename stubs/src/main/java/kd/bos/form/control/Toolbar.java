// Stand-in for the host platform's toolbar control: its items can be replaced at run time.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class Toolbar extends Control {

    /** Adds items (control metadata maps) to the toolbar; recorded on the view as "items". */
    public void addControls(List<Map<String, Object>> items) {
        setClientProperty("items", items);
    }
}
