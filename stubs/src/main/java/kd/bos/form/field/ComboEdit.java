// Stand-in for the host platform's combo field editor: its items can be replaced at run time.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    /** Replaces the items; recorded on the view as "comboItems". */
    public void setComboItems(List<ComboItem> items) {
        setClientProperty("comboItems", items);
    }
}
