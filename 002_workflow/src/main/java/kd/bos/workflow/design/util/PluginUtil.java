package kd.bos.workflow.design.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Small helpers of the workflow's form plugins.
 */
public class PluginUtil {

    private PluginUtil() {
    }

    /**
     * Hides the control of the view.
     */
    public static void setControlInvisible(IFormView view, String key) {
        view.setVisible(Boolean.FALSE, key);
    }

    /**
     * Whether the whole value matches the regular expression.
     */
    public static boolean matchPattern(String regex, String value) {
        // Compiles the expression on every call; the whole value must match, so "a.*" matches
        // "abc" but "b" does not.
        return Pattern.compile(regex).matcher(value).matches();
    }

    /**
     * The text a decision of the node writes as the approval message by default: the decision's
     * name, as the process instance shows it; an empty text when the node has no such decision.
     */
    public static ILocaleString getAuditText(String auditNumber, Long processInstanceId, Long processDefinitionId,
            String nodeId) {
        FlowElement node = WfUtils.getWfService().getRepositoryService()
                .getBpmnModel(processDefinitionId, processInstanceId).getFlowElement(nodeId);
        // Only approval tasks have decisions; any other node, or a node missing from the model,
        // gives an empty text.
        DecisionOption option = node instanceof AuditTask ? WfUtils.getDecisionOption((AuditTask) node, auditNumber)
                : null;
        if (option == null) {
            return new LocaleString();
        }
        // The instance's own translation of the decision name comes first; without one the model's
        // name is used.
        ILocaleString text = BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
                BpmnModelUtil.getDecisionNameMultiKey(nodeId, option.getId()), option.getName());
        return text == null ? new LocaleString(option.getName()) : text;
    }
}
