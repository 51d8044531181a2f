/*
 * Lists the node macros of a process model whose names end with a requested suffix, each carrying
 * per-node detail items. execute takes the model JSON from the first usable source. That is given
 * model JSON, with no-code metadata converted first, then a process type plus node JSON wrapped
 * into a minimal model, then the stored "graph_json" resource of a model id. The JSON is parsed
 * into a BpmnModel, and every main-process macro with the suffix becomes a NodeMacro whose node id
 * is the macro name minus the suffix. For "ExecuteResult" and "EventParams" the matching node's
 * output or event parameters are added as items. macroType must be non-null, since endsWith and
 * the switch both use it.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventParam;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Parameter;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByModelIdAndTypeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * 获取节点的宏
 *
 */
public class GetNodeMacrosCmd implements Command<List<NodeMacro>> {

    /**
     * Each constructor fills one source group; execute checks modelJson, then procType with
     * nodeJson, then modelId.
     */
    private Long modelId;
    private String modelJson;
    private String macroType;

    private String procType;
    private String nodeJson;
    private Log log = LogFactory.getLog(getClass());

    /**
     * @param modelId 流程模型id
     * @param macroType 宏类型（宏名称后缀，如 ExecuteResult 返回参数宏；EventParams 事件参数宏）
     */
    public GetNodeMacrosCmd(Long modelId, String macroType) {
        this.modelId = modelId;
        this.macroType = macroType;
    }

    /**
     * @param modelJson 流程模型json
     * @param macroType 宏类型（宏名称后缀，如 ExecuteResult 返回参数宏；EventParams 事件参数宏）
     */
    public GetNodeMacrosCmd(String modelJson, String macroType) {
        this.modelJson = modelJson;
        this.macroType = macroType;
    }

    /**
     * @param procType 流程类型
     * @param nodeJson 单个节点或节点数组的json
     * @param macroType 宏类型（宏名称后缀，如 ExecuteResult 返回参数宏；EventParams 事件参数宏）
     */
    public GetNodeMacrosCmd(String procType, String nodeJson, String macroType) {
        this.procType = procType;
        this.nodeJson = nodeJson;
        this.macroType = macroType;
    }

    @Override
    public List<NodeMacro> execute(CommandContext commandContext) {

        // Logs only whether nodeJson and modelJson are empty, not their content.
        log.info(String.format("macroType: %s, modelId: %s, procType: %s, nodeJson: %s, modelJson: %s", macroType, modelId, procType, WfUtils.isEmpty(nodeJson), WfUtils.isEmpty(modelJson)));

        List<NodeMacro> nodeMacros = new ArrayList<>(32);

        // modelJson is overwritten in place so that one parse step serves all three sources; a
        // repeated execute on the same instance sees the converted JSON.
        if (WfUtils.isNotEmpty(modelJson)) {
            JSONObject data = JSON.parseObject(modelJson);
            // A "_Type_" of "NoCodeWfMetaData" marks no-code metadata, which must be converted to
            // workflow JSON before getBpmnModel can read it.
            if ("NoCodeWfMetaData".equals(data.getString("_Type_"))) {
                modelJson = NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(data).toJSONString();
            }
        } else if (WfUtils.isNotEmpty(procType) && WfUtils.isNotEmpty(nodeJson)) {
            JSONObject data = getModelJsonByProcTypeAndNodeJson();
            modelJson = data.toJSONString();
        } else if (WfUtils.isNotEmpty(modelId)) {
            ResourceEntity resource = new GetResourceByModelIdAndTypeCmd(modelId, "graph_json").execute(commandContext);
            modelJson = resource.getData();
        } else {
            log.debug("The parameters are incorrect.");
            return new ArrayList<>();
        }

        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(modelJson);

        Process process = model.getMainProcess();

        List<Macro> macros = process.getMacros();

        for (Macro macro : macros) {
            String macroNumber = macro.getName();
            // Suffix match: macroType "ExecuteResult" keeps "UserTask1ExecuteResult" and skips
            // "UserTask1EventParams".
            if (!macroNumber.endsWith(macroType)) {
                continue;
            }
            switch (macroType) {
                case "ExecuteResult":
                    nodeMacros.add(getNodeExecuteResultMacro(macro, process));
                    break;
                case "EventParams":
                    nodeMacros.add(getNodeEventParamsMacro(macro, process));
                    break;
                // Any other suffix still yields a NodeMacro, but one with no items.
                default:
                    nodeMacros.add(getNodeMacro(macro, process));
                    break;
            }
        }

        return nodeMacros;

    }

    /**
     * Wraps the node JSON as "childShapes" of a synthetic model. For a NoCodeFlow process type the
     * same array is exposed as "nodes" of no-code metadata and converted. Otherwise the root gets
     * resourceId "node_1" and properties.processType from procType.
     */
    private JSONObject getModelJsonByProcTypeAndNodeJson() {
        JSONObject data = new JSONObject();

        JSONArray childShapes = new JSONArray();
        data.put("childShapes", childShapes);

        Object param = JSON.parse(nodeJson);
        if (param instanceof JSONObject) {
            JSONObject child = (JSONObject) param;
            childShapes.add(child);
        } else if (param instanceof JSONArray) {
            JSONArray children = (JSONArray) param;
            childShapes.addAll(children);
        } else {
            // JSON that is neither an object nor an array, such as a bare number, returns the
            // shell with an empty childShapes and no type properties.
            log.debug(String.format("unexpected nodeJson type: %s", param != null ? param.getClass() : null));
            return data;
        }

        if (ModelType.NoCodeFlow.name().equals(procType)) {
            data.put("_Type_", "NoCodeWfMetaData");
            data.put("nodes", childShapes);
            return NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(data);
        }

        data.put("resourceId", "node_1");
        JSONObject location = new JSONObject();
        location.put("x", 0);
        location.put("y", 0);
        JSONObject bounds = new JSONObject();
        bounds.put("upperLeft", location);
        bounds.put("lowerRight", location);

        JSONObject properties = new JSONObject();
        properties.put("processType", procType);
        data.put("properties", properties);

        return data;
    }

    /**
     * Only AutoMicroServiceTask nodes get items, one per output parameter with type, name and
     * number. A missing node or another element type leaves the base macro unchanged.
     */
    private NodeMacro getNodeExecuteResultMacro(Macro macro, Process process) {
        NodeMacro nodeMacro = getNodeMacro(macro, process);
        String nodeId = nodeMacro.getNodeId();
        FlowElement element = process.getFlowElement(nodeId);
        if (element instanceof AutoMicroServiceTask) {
            AutoMicroServiceTask task = (AutoMicroServiceTask) element;
            List<Parameter> outParams = task.getOutParams();
            if (outParams != null && !outParams.isEmpty()) {
                for (Parameter param : outParams) {
                    MacroItem item = new MacroItem();
                    item.setDataType(param.getType());
                    item.setName(param.getName());
                    item.setNumber(param.getNumber());
                    nodeMacro.getItems().add(item);
                }
            }
        }
        return nodeMacro;
    }

    private NodeMacro getNodeEventParamsMacro(Macro macro, Process process) {
        NodeMacro nodeMacro = getNodeMacro(macro, process);
        String nodeId = nodeMacro.getNodeId();
        // Event parameters come from the task's own list for EventSupportTask. For BillTask they
        // come from the close event of the bill-close wait actions, and a null anywhere along that
        // chain leaves the list null. These items have no data type.
        List<EventParam> evtParams = null;
        FlowElement element = process.getFlowElement(nodeId);
        if (element instanceof EventSupportTask) {
            EventSupportTask task = (EventSupportTask) element;
            evtParams = task.getEventParams();
        } else if (element instanceof BillTask) {
            BillTask billTask = (BillTask) element;
            BillCloseConfig config = billTask.getBillCloseConfig();
            if (config != null && config.getWaitActions() != null && config.getWaitActions().getCloseEvent() != null) {
                evtParams = config.getWaitActions().getCloseEvent().getParams();
            }
        }
        if (evtParams != null && !evtParams.isEmpty()) {
            for (EventParam param : evtParams) {
                MacroItem item = new MacroItem();
                item.setName(param.getName());
                item.setNumber(param.getNumber());
                nodeMacro.getItems().add(item);
            }
        }
        return nodeMacro;
    }

    private NodeMacro getNodeMacro(Macro macro, Process process) {
        NodeMacro nodeMacro = new NodeMacro();
        String macroNumber = macro.getName();
        // replace removes every occurrence of the suffix, not only the trailing one;
        // "Task1ExecuteResult" gives node id "Task1".
        String nodeId = macroNumber.replace(macroType, "");
        nodeMacro.setNodeId(nodeId);
        nodeMacro.setNumber(macroNumber);
        nodeMacro.setName(macro.getDescription());
        return nodeMacro;
    }
}
