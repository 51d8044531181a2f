package kd.bos.workflow.nocode;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.nocode.converter.AbstractNoCodeJsonConverter;
import kd.bos.workflow.nocode.converter.NoCodeApiInvokeAutoTaskJsonConverter;
import kd.bos.workflow.nocode.converter.NoCodeAutoMicroServiceJsonConverter;
import kd.bos.workflow.nocode.converter.NoCodeJsonConvertContext;
import kd.bos.workflow.nocode.converter.NoCodeUserTaskJsonConverter;

/**
 * No-code processes: the no-code designer's metadata ({@code id}, {@code name} and its
 * {@code nodes}) and the workflow model JSON it stands for.
 */
public class NoCodeFlowUtil {

    private static final Log log = LogFactory.getLog(NoCodeFlowUtil.class);

    /**
     * The converter of each no-code node type.
     */
    private static final Map<String, AbstractNoCodeJsonConverter> CONVERTERS = new HashMap<>();

    static {
        // Keys are the no-code node "type" values. Nodes of a type not listed here drop out of the
        // converted model.
        CONVERTERS.put("UserTask", new NoCodeUserTaskJsonConverter());
        CONVERTERS.put("AutoMicroServiceTask", new NoCodeAutoMicroServiceJsonConverter());
        CONVERTERS.put("ApiInvokeAutoTask", new NoCodeApiInvokeAutoTaskJsonConverter());
    }

    private NoCodeFlowUtil() {
    }

    /**
     * The workflow model JSON of no-code metadata: one shape per node of a known type; nodes of
     * other types are left out.
     */
    public static JSONObject convertNoCodeJsonToWorkflowJson(JSONObject noCodeJson) {
        // One context serves all nodes of the process.
        NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();
        // An ordered JSON object keeps keys in insertion order, so resourceId comes before
        // properties in the output.
        JSONObject workflowJson = new JSONObject(true);
        workflowJson.put("resourceId", noCodeJson.getString("id"));
        JSONObject properties = new JSONObject(true);
        properties.put("processType", ModelType.NoCodeFlow.name());
        properties.put("name", noCodeJson.get("name"));
        workflowJson.put("properties", properties);
        JSONArray childShapes = new JSONArray();
        JSONArray nodes = noCodeJson.getJSONArray("nodes");
        // A process without "nodes" still gets an empty childShapes array rather than none.
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            AbstractNoCodeJsonConverter converter = CONVERTERS.get(node.getString("type"));
            // Unknown or missing types are only logged at debug level. The model can therefore
            // hold fewer shapes than there were nodes.
            if (converter == null) {
                log.debug(String.format("no-code node %s of type %s left out", node.getString("id"), node.getString("type")));
                continue;
            }
            childShapes.add(converter.convertToWorkflowJson(context, node));
        }
        workflowJson.put("childShapes", childShapes);
        return workflowJson;
    }
}
