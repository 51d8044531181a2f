package kd.bos.workflow.design.batchsetting.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.design.plugin.model.ShareConfig;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Picks the shared properties a node can hand on in batch: those the node has a value of.
 */
public class BatchSettingPropertyFilter {

    /**
     * The shared properties of the stencil that the node's properties have a value of, in order.
     */
    public Map<String, ShareConfig> filterProperties(String stencilId, Map<String, ShareConfig> sharedProps,
            Map<String, Object> cellProperties) {
        // Keeps the order of sharedProps.
        Map<String, ShareConfig> ret = new LinkedHashMap<>();
        for (Map.Entry<String, ShareConfig> entry : sharedProps.entrySet()) {
            ShareConfig config = entry.getValue();
            // With a group the path is "group.property", so group "base" and property "name" give
            // "base.name". Without one, the path is the property alone.
            String path = WfUtils.isNotEmpty(config.getGroup())
                    ? String.format("%s.%s", config.getGroup(), config.getProperty()) : config.getProperty();
            // Only a non-null value at the path keeps the entry.
            if (BpmnModelUtil.getProperty(cellProperties, path) != null) {
                ret.put(entry.getKey(), config);
            }
        }
        return ret;
    }
}
