package kd.bos.workflow.taskcenter.plugin.validate;

/**
 * A node the submitted decision leads to, as the approval page shows it to the plugins told
 * before the submit: the node (id, name, kind), its handlers (ids, names, picture) and whether it
 * ends the process.
 */
public class NextUserTaskNode {

    /**
     * Every field is null until set.
     */
    private String nodeValue;
    private String nodeText;
    private String nodeType;
    private String personValue;
    private String personName;
    private String personAvatar;
    /**
     * A Boolean, so a node whose flag was never set reads null, not false. Unboxing that null
     * throws NullPointerException.
     */
    private Boolean endEvent;

    /**
     * The node's id.
     */
    public String getNodeValue() {
        return nodeValue;
    }

    public void setNodeValue(String nodeValue) {
        this.nodeValue = nodeValue;
    }

    /**
     * The node's name.
     */
    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * The handlers' ids, each followed by "、".
     */
    public String getPersonValue() {
        // For handlers 21 and 22 this is "21、22、", with a trailing "、". Splitting on "、" gives
        // "21" and "22".
        return personValue;
    }

    public void setPersonValue(String personValue) {
        this.personValue = personValue;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonAvatar() {
        return personAvatar;
    }

    public void setPersonAvatar(String personAvatar) {
        this.personAvatar = personAvatar;
    }

    /**
     * Whether the node ends the process (or is a sub-process).
     */
    public Boolean getEndEvent() {
        return endEvent;
    }

    public void setEndEvent(Boolean endEvent) {
        this.endEvent = endEvent;
    }
}
