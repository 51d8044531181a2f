package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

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
        // The type is returned as stored text, unchecked against ProcessType.
        return history == null ? null : history.getString("processtype");
    }

    /**
     * Shows the flowchart form in a modal window with the parameter (which names the instance).
     */
    public static void showFlowchart(IFormView view, FormShowParameter parameter) {
        // The form id is always overwritten, whatever the parameter named.
        parameter.setFormId(FLOWCHART_FORM);
        // Modal here, while the phone versions open floating.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * The bill summary the business flow's side bar shows for the node's bill: the node's setting
     * "bizFlowBillSummary" in the graph, one summary for all bills or one per entity number; null
     * when the node has none.
     */
    public static String getBizFlowBillSummary(BpmnModel bpmnModel, FlowElement flowElement, String entityNumber) {
        JSONObject graph = bpmnModel.getGraphJson();
        JSONArray shapes = graph == null ? null : graph.getJSONArray("childShapes");
        // Shapes are matched by resourceId against the node's id, and the first match decides. No
        // node, graph or shapes, or no match, gives null.
        for (int i = 0; flowElement != null && shapes != null && i < shapes.size(); i++) {
            JSONObject shape = shapes.getJSONObject(i);
            if (flowElement.getId().equals(shape.getString("resourceId")) && shape.getJSONObject("properties") != null) {
                Object summary = shape.getJSONObject("properties").get("bizFlowBillSummary");
                // A map holds one summary per entity number: {"bill_a":"s1"} gives "s1" for
                // "bill_a" and null for any other.
                if (summary instanceof Map) {
                    Object ofBill = ((Map<?, ?>) summary).get(entityNumber);
                    return ofBill == null ? null : String.valueOf(ofBill);
                }
                // Otherwise there is one summary for all bills, in its string form.
                return summary == null ? null : String.valueOf(summary);
            }
        }
        return null;
    }

    /**
     * The entity numbers of the bills the node's float layer summary is configured for (the
     * "billtype" of its "wf_mbillsummary_cfg" rows).
     */
    public static List<String> getFilterEntityNumbers(Long procInstId, String cellId) {
        List<String> entityNumbers = new ArrayList<>();
        BpmnModel bpmnModel = ServiceFactory.getService(WorkflowService.class).getRepositoryService()
                .getBpmnModel(null, procInstId);
        FlowElement element = bpmnModel == null ? null : bpmnModel.getFlowElement(cellId);
        String summary = null;
        // Only user tasks and call activities carry a float layer summary. Any other node, or a
        // missing model, gives an empty list.
        if (element instanceof UserTask) {
            summary = ((UserTask) element).getFloatLayerBillSummary();
        } else if (element instanceof CallActivity) {
            summary = ((CallActivity) element).getFloatLayerBillSummary();
        }
        if (summary != null) {
            // One summary number may match several configuration rows, one per bill type, and
            // duplicates are kept.
            for (DynamicObject cfg : QueryServiceHelper.query("wf_mbillsummary_cfg", "billtype",
                    new QFilter[] { new QFilter("number", "=", summary) })) {
                entityNumbers.add(cfg.getString("billtype"));
            }
        }
        return entityNumbers;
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
        // The id goes as the string given, not parsed to a number.
        parameter.setCustomParam("procInstId", procInstId);
        // Always set; the two-argument overload passes false.
        parameter.setCustomParam("preComputator", preComputator);
        view.showForm(parameter);
    }
}
