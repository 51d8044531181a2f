// Stand-in for the host platform's field tip: a message shown beside a field, with its level and
// the rule that removes it.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {

    public enum FieldTipsLevel {
        Warning
    }

    public enum FieldTipsTypes {
        notNull
    }

    private String fieldKey;
    private String tip;
    private boolean success;
    private FieldTipsLevel level;
    private FieldTipsTypes tipsType;
    private DeleteRule deleteRule;

    /** Stand-in internals: the field the tip is shown beside. */
    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** Stand-in internals: the tip's text. */
    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /** Stand-in internals: whether the tip reports success. */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Stand-in internals: the tip's level. */
    public FieldTipsLevel getLevel() {
        return level;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public void setTipsType(FieldTipsTypes tipsType) {
        this.tipsType = tipsType;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }
}
