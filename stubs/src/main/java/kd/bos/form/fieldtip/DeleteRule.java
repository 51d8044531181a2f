// Stand-in for the host platform's field tip delete rule: the action on the fields that removes a
// tip.
package kd.bos.form.fieldtip;

import java.util.List;

public class DeleteRule {

    private String action;
    private List<String> fields;

    public void setAction(String action) {
        this.action = action;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
