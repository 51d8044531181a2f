package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;

/**
 * What an approval node does with its bill: whether the bill's data signature is verified before
 * and a signature added when it is approved.
 */
public class BillSetting {

    /**
     * Both signature options default to false: no check and no added signature until they are set.
     */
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

    protected boolean fieldModified;

    /**
     * Whether the handlers may change the bill's fields; the bill is then saved by the save operation.
     */
    public boolean isFieldModified() {
        return fieldModified;
    }

    public void setFieldModified(boolean fieldModified) {
        this.fieldModified = fieldModified;
    }

    protected String operationWhenSave;

    /**
     * The bill operation that saves the changed bill.
     */
    public String getOperationWhenSave() {
        return operationWhenSave;
    }

    public void setOperationWhenSave(String operationWhenSave) {
        this.operationWhenSave = operationWhenSave;
    }

    /**
     * Null until set. Like the mobile list, the setter keeps the list it is given.
     */
    protected List<BillPageAttributeConfigEntity> pageAttrConfig;

    /**
     * How the bill's fields show on the PC page.
     */
    public List<BillPageAttributeConfigEntity> getPageAttrConfig() {
        return pageAttrConfig;
    }

    public void setPageAttrConfig(List<BillPageAttributeConfigEntity> pageAttrConfig) {
        this.pageAttrConfig = pageAttrConfig;
    }

    protected List<BillPageAttributeConfigEntity> mobilePageAttrConfig;

    /**
     * How the bill's fields show on the mobile page.
     */
    public List<BillPageAttributeConfigEntity> getMobilePageAttrConfig() {
        return mobilePageAttrConfig;
    }

    public void setMobilePageAttrConfig(List<BillPageAttributeConfigEntity> mobilePageAttrConfig) {
        this.mobilePageAttrConfig = mobilePageAttrConfig;
    }

    /**
     * Keyed by the decision's audit type, as DecisionOption.getAuditType gives it. A type with no
     * entry gets null from the map. Null until set.
     */
    protected Map<String, String> validateOperations;

    /**
     * The bill operations that validate the bill before a decision is submitted, by the
     * decision's type ("approve", "reject", ...).
     */
    public Map<String, String> getValidateOperations() {
        return validateOperations;
    }

    public void setValidateOperations(Map<String, String> validateOperations) {
        this.validateOperations = validateOperations;
    }
}
