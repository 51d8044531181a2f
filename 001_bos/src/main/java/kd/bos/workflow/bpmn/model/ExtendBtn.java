package kd.bos.workflow.bpmn.model;

/**
 * A button a node adds to its approval page: its number and name, the bill operation it runs, its
 * image, and where it shows ("pc", "mobile" or both when empty).
 */
public class ExtendBtn {

    /**
     * All are plain strings, null until set.
     */
    protected String btnNumber;
    protected String btnName;
    /**
     * The bill operation the button runs, given by its number.
     */
    protected String operationNumber;
    protected String btnImgUrl;
    /**
     * Only "pc" and "mobile" are named, and empty means both. The setter does not check the value.
     */
    protected String displayType;

    public String getBtnNumber() {
        return btnNumber;
    }

    public void setBtnNumber(String btnNumber) {
        this.btnNumber = btnNumber;
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getBtnImgUrl() {
        return btnImgUrl;
    }

    public void setBtnImgUrl(String btnImgUrl) {
        this.btnImgUrl = btnImgUrl;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }
}
