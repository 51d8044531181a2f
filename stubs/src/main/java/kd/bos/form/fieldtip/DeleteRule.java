// Stand-in for the host platform's field tip delete rule: the action on the fields that removes a
// tip.
package kd.bos.form.fieldtip;

import java.util.List;

public class DeleteRule {

    private String action;
    private List<String> fields;

    /** Stand-in internals: the action that removes the tip. */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /** Stand-in internals: the fields the action watches. */
    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
