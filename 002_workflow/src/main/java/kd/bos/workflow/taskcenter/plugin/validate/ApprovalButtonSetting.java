package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One button of an approval page as the page offers it to its plugins before adding it: what it
 * is for (its business scene: a decision's type or one of the BUSINESSSCENE_ constants), its key
 * and title, the button it drops down from (none for a button of the bar), its place, colours and
 * picture. A plugin may change the settings of the page's buttons in the
 * ApprovalButtonSettingCustomEvent.
 */
public class ApprovalButtonSetting {

    /**
     * Plugins compare a button's scene with these values as they stand. Changing a value stops
     * those comparisons from matching.
     */
    public static final String BUSINESSSCENE_AUDIT_TYPE_APPROVE = "audit_type_approve";
    public static final String BUSINESSSCENE_AUDIT_TYPE_REJECT = "audit_type_reject";
    public static final String BUSINESSSCENE_BUTTON_ADDSIGN = "button_addsign";
    public static final String BUSINESSSCENE_BUTTON_BTNPRECOMPUTATOR = "button_btnprecomputator";
    public static final String BUSINESSSCENE_BUTTON_CIRCULATELOG = "button_circulatelog";
    public static final String BUSINESSSCENE_BUTTON_CIRCULATION = "button_circulation";
    public static final String BUSINESSSCENE_BUTTON_COORDINATE = "button_coordinate";
    public static final String BUSINESSSCENE_BUTTON_COORTRANSFER = "button_coortransfer";
    public static final String BUSINESSSCENE_BUTTON_EXTIT = "button_extit";
    public static final String BUSINESSSCENE_BUTTON_GROUPDISCUSS = "button_groupdiscuss";
    public static final String BUSINESSSCENE_BUTTON_HANDLE = "button_handle";
    public static final String BUSINESSSCENE_BUTTON_PRECOMPUTATOR = "button_precomputator";
    public static final String BUSINESSSCENE_BUTTON_REMINDER = "button_reminder";
    public static final String BUSINESSSCENE_BUTTON_REVIEWDISCUSS = "button_reviewdiscuss";
    public static final String BUSINESSSCENE_BUTTON_TRANSFER = "button_transfer";
    public static final String BUSINESSSCENE_BUTTON_VIEWFLOWCHART = "button_viewflowchart";
    public static final String BUSINESSSCENE_BUTTON_WITHDRAW = "button_withdraw";

    private String businessScene;
    /**
     * The button's key, which its drop-down items give as their parentKey.
     */
    private String key;
    private LocaleString title;
    private String parentKey;
    /**
     * An int that starts at 0, so a setting whose seq is never set sorts before any setting with a
     * positive seq.
     */
    private int seq;
    private String backColor;
    private String foreColor;
    private String imageUrl;
    /**
     * Height, style and radius have only getters. A plugin can read them but cannot change them.
     */
    private LocaleString height;
    private int btnStyle;
    private String radius;
    /**
     * A new setting holds 0, which is not the drop-down style.
     */
    private int operationStyle;

    public String getBusinessScene() {
        return businessScene;
    }

    public void setBusinessScene(String businessScene) {
        this.businessScene = businessScene;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    /**
     * The key of the button this one drops down from; empty for a button of the bar.
     */
    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    /**
     * The place among the buttons, smallest first.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public LocaleString getHeight() {
        return height;
    }

    public int getBtnStyle() {
        return btnStyle;
    }

    public String getRadius() {
        return radius;
    }

    /**
     * 1 for a button that drops down its items.
     */
    public int getOperationStyle() {
        return operationStyle;
    }

    public void setOperationStyle(int operationStyle) {
        this.operationStyle = operationStyle;
    }
}
