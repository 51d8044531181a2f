// Stand-in for the host platform's state of a tree view: the focused node.
package kd.bos.form.control;

public class TreeState {

    private String focusNodeId;

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** Stand-in internals: the node that has the focus. */
    void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }
}
