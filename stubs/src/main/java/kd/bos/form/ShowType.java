// Stand-in for the host platform's show type: how a shown form is placed.
package kd.bos.form;

public enum ShowType {
    Modal,
    NonModal,
    Floating,
    InContainer,
    InCurrentForm,
    NewTabPage,
    MainNewTabPage,
    ReplaceHomePage,
    ToolTips
}
