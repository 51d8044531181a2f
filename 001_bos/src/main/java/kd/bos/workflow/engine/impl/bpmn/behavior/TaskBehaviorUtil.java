package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers of the task behaviours.
 */
public class TaskBehaviorUtil {

    private static final String BILLNO = "billno";

    private TaskBehaviorUtil() {
    }

    /**
     * The bill number of the business object, or "" when it cannot be loaded.
     */
    public static String getTaskBillNo(String entityNumber, String businessKey) {
        DynamicObject model = WfUtils.findBusinessObject(businessKey, entityNumber);
        return model == null ? "" : getTaskBillNo((MainEntityType) null, model);
    }

    public static String getTaskBillNo(String entityNumber, DynamicObject model) {
        return model == null ? "" : getTaskBillNo((MainEntityType) null, model);
    }

    public static String getTaskBillNo(MainEntityType type, DynamicObject model) {
        String billNo = model.getString(BILLNO);
        return billNo == null ? "" : billNo;
    }

    /**
     * The key of the control of an extension plugin of a node template: the template's number and
     * the plugin's, joined by "_".
     */
    public static String buildNodeExdNumControlKey(String nodeTemplateNum, String pluginNumber) {
        return nodeTemplateNum + "_" + pluginNumber;
    }
}
