package kd.bos.workflow.bpmn.model;

/**
 * What an approval node does with its bill: whether the bill's data signature is verified before
 * and a signature added when it is approved.
 */
public class BillSetting {

    protected boolean dataSignedVerify;
    protected boolean dataSignedAdd;

    public boolean isDataSignedVerify() {
        return dataSignedVerify;
    }

    public void setDataSignedVerify(boolean dataSignedVerify) {
        this.dataSignedVerify = dataSignedVerify;
    }

    public boolean isDataSignedAdd() {
        return dataSignedAdd;
    }

    public void setDataSignedAdd(boolean dataSignedAdd) {
        this.dataSignedAdd = dataSignedAdd;
    }
}
