package kd.bos.workflow.design.util;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Helpers of the workflow's form plugins.
 */
public class PluginUtil {

    private PluginUtil() {
    }

    /**
     * The text a decision of the node writes as the approval message by default: the decision's
     * name, as the process instance shows it; an empty text when the node has no such decision.
     */
    public static ILocaleString getAuditText(String auditNumber, Long processInstanceId, Long processDefinitionId,
            String nodeId) {
        FlowElement node = WfUtils.getWfService().getRepositoryService()
                .getBpmnModel(processDefinitionId, processInstanceId).getFlowElement(nodeId);
        DecisionOption option = node instanceof AuditTask ? WfUtils.getDecisionOption((AuditTask) node, auditNumber)
                : null;
        if (option == null) {
            return new LocaleString();
        }
        return BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
                BpmnModelUtil.getDecisionNameMultiKey(nodeId, option.getId()), option.getName());
    }
}
