/*
 * Holds a node's flag for adding extra buttons to its approval page and the ExtendBtn list
 * describing each button.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * Whether a node adds buttons to its approval page, and which.
 */
public class BtnModel {

    protected boolean extendBtnsWhenMatch;
    /**
     * Starts null; the setter stores the caller's list itself.
     */
    protected List<ExtendBtn> extendBtns;

    public boolean isExtendBtnsWhenMatch() {
        return extendBtnsWhenMatch;
    }

    public void setExtendBtnsWhenMatch(boolean extendBtnsWhenMatch) {
        this.extendBtnsWhenMatch = extendBtnsWhenMatch;
    }

    public List<ExtendBtn> getExtendBtns() {
        return extendBtns;
    }

    public void setExtendBtns(List<ExtendBtn> extendBtns) {
        this.extendBtns = extendBtns;
    }
}
