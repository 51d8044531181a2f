// Stand-in for the host platform's advanced (collapsible) container control.
package kd.bos.form.container;

public class AdvContainer extends Container {

    /** Collapses or expands the container; recorded on the view as "collapse". */
    public void setCollapse(boolean collapse) {
        setClientProperty("collapse", collapse);
    }
}
