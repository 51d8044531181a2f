// Stand-in for the host platform's split container control.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {

    /** Collapses (true) or expands a panel; recorded on the view as "collapsed.<direction>". */
    public void changeFlexStatus(SplitDirection direction, boolean collapsed) {
        setClientProperty("collapsed." + direction, collapsed);
    }
}
