package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * The node templates of the node library: templates of a kind of node that bring their own
 * extension plugins. The plugins are configured in the configuration centre under
 * "workflow.nodeTemplatePlugins" as JSON: by kind of node, by type of plugin (such as
 * "auditListeners"), a list of {nodeTemplateNum, pluginNumber, implementation}.
 */
public class NodeTemplateUtil {

    /**
     * The node template of the credit control of the shared service centre.
     */
    private static final String SSC_CREDIT_TEMPLATE = "creditcontrol_ssc";

    private NodeTemplateUtil() {
    }

    /**
     * The extension plugins of the type of the node templates of the kind.
     */
    public static List<JSONObject> getExtPluginsByType(String category, String pluginType) {
        List<JSONObject> plugins = new ArrayList<>();
        Object config = WfConfigurationUtil.getConfigCenterVal("workflow.nodeTemplatePlugins");
        // No configuration means no plugins: the result is an empty list, never null.
        if (config == null) {
            return plugins;
        }
        // The configured value may be of any type; its string form is parsed as JSON.
        JSONObject ofCategory = JSON.parseObject(String.valueOf(config)).getJSONObject(category);
        // A kind or type missing from the configuration also gives an empty list.
        JSONArray ofType = ofCategory == null ? null : ofCategory.getJSONArray(pluginType);
        for (int i = 0; ofType != null && i < ofType.size(); i++) {
            plugins.add(ofType.getJSONObject(i));
        }
        return plugins;
    }

    /**
     * Whether the node template of the kind is the credit control of the shared service centre.
     */
    public static boolean isSSCCredit(String nodeTemplateNum, String category) {
        // Only the template number decides; the kind is not consulted.
        return SSC_CREDIT_TEMPLATE.equals(nodeTemplateNum);
    }
}
