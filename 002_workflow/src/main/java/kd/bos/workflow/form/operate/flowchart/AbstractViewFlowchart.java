package kd.bos.workflow.form.operate.flowchart;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.workflow.engine.WfUtils;

/**
 * Shows the flowchart of a process (form "wf_viewflowchart"): of a bill's latest process instance,
 * of a process instance or of a process definition.
 */
public class AbstractViewFlowchart {

    private static final String FORMID_VIEWFLOWCHART = "wf_viewflowchart";

    private Object billId;
    private String entityName;

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    /**
     * The entity number of the bill.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Shows the flowchart of the bill's latest process instance, else of the definition; tells the
     * user when there is neither.
     */
    public void showFlowchart(IFormView view, OpenStyle style, Long procDefId) {
        // Without a bill id, no instance is looked up. The bill id is matched as a business key in
        // string form.
        Long procInstId = ObjectUtils.isEmpty(billId) ? null
                : WfUtils.getWfService().getRuntimeService().getProcInstIdByBusKey(String.valueOf(billId));
        // A definition id of 0 counts as none, just as null does.
        if (procInstId == null && (procDefId == null || procDefId == 0L)) {
            view.showTipNotification(ResManager.loadKDString("单据没有流程，无法查看流程图。", "AbstractViewFlowchart_1",
                    "bos-wf-formplugin"));
            return;
        }
        // When an instance is found, the definition id is still passed on if one was given.
        show(view, style, procInstId, procDefId);
    }

    /**
     * Shows the flowchart of the process instance; nothing without one.
     */
    public void viewFlowchartWithProcInstId(IFormView view, OpenStyle style, Long procInstId) {
        // An id of 0 counts as none. Nothing is shown and the user gets no tip.
        if (procInstId == null || procInstId == 0L) {
            return;
        }
        show(view, style, procInstId, null);
    }

    private void show(IFormView view, OpenStyle style, Long procInstId, Long procDefId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORMID_VIEWFLOWCHART);
        // Without a style, the flowchart opens as a modal.
        if (style != null) {
            parameter.setOpenStyle(style);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        if (procInstId != null) {
            // The instance id goes as a client parameter in string form; the definition id goes as
            // a custom parameter.
            parameter.setClientParam("procInstId", String.valueOf(procInstId));
        }
        if (procDefId != null && procDefId != 0L) {
            parameter.setCustomParam("procDefId", procDefId);
        }
        parameter.setCustomParam("entityNumber", entityName);
        // A null bill gives a null key, not the text "null".
        parameter.setCustomParam("businessKey", billId == null ? null : String.valueOf(billId));
        view.showForm(parameter);
    }
}
