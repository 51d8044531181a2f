package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shows the flowchart of process instances and tells what kind of process an instance runs.
 */
public class ViewFlowchartUtil {

    private static final String FLOWCHART_FORM = "wf_viewflowchart";

    private ViewFlowchartUtil() {
    }

    /**
     * The kind of process (a ProcessType name) the instance runs, from its history; null for an
     * unknown instance.
     */
    public static String getWorkFlowType(Long procInstId) {
        DynamicObject history = QueryServiceHelper.queryOne("wf_hiprocinst", "processtype",
                new QFilter[] { new QFilter("id", "=", procInstId) });
        return history == null ? null : history.getString("processtype");
    }

    /**
     * Shows the flowchart form in a modal window with the parameter (which names the instance).
     */
    public static void showFlowchart(IFormView view, FormShowParameter parameter) {
        parameter.setFormId(FLOWCHART_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * Shows the flowchart of the process instance on the phone.
     */
    public static void viewFlowChartOnMobile(IFormView view, String procInstId) {
        viewFlowChartOnMobile(view, procInstId, false);
    }

    /**
     * Shows the flowchart of the process instance on the phone; with preComputator, the nodes
     * worked out in advance for it.
     */
    public static void viewFlowChartOnMobile(IFormView view, String procInstId, boolean preComputator) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(FLOWCHART_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("procInstId", procInstId);
        parameter.setCustomParam("preComputator", preComputator);
        view.showForm(parameter);
    }
}
