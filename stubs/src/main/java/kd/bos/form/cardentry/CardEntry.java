// Stand-in for the host platform's card entry control: an entry grid shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public String getEntryKey() {
        return getKey();
    }

    /** Shows or hides controls of one card; recorded on the view as "visible@<row>" of each. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String childKey : keys) {
            setClientPropertyOf(childKey, "visible@" + row, visible);
        }
    }
}
