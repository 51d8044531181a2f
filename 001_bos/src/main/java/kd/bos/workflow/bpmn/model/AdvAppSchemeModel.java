/*
 * Holds a node's advanced approval flag with its list of AdvAppScheme entries, each only a scheme
 * number; both are set only through the setters.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * Whether a node offers advanced approval schemes, and which.
 */
public class AdvAppSchemeModel {

    protected boolean advAppSchemeWhenMatch;
    /**
     * Null until set; the setter stores the given list itself.
     */
    protected List<AdvAppScheme> advAppSchemes;

    public boolean isAdvAppSchemeWhenMatch() {
        return advAppSchemeWhenMatch;
    }

    public void setAdvAppSchemeWhenMatch(boolean advAppSchemeWhenMatch) {
        this.advAppSchemeWhenMatch = advAppSchemeWhenMatch;
    }

    public List<AdvAppScheme> getAdvAppSchemes() {
        return advAppSchemes;
    }

    public void setAdvAppSchemes(List<AdvAppScheme> advAppSchemes) {
        this.advAppSchemes = advAppSchemes;
    }
}
