/*
 * Runs as a scheduled job that first turns the "properties" JSON string into BatchSettingProperty
 * objects and reads the map of element-row lists. Each element is then handled on its own: its
 * "wf_processinfo" row is loaded, then the "wf_resource" row holding its scheme's graph. The
 * element's shapes in that graph get the applicable properties, and the resource is saved. The
 * outcome reaches the caller through feedbackCustomdata whether the run succeeded or not.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;

/**
 * The job of the advanced batch setting: the properties given ("properties", JSON) are set on the
 * elements chosen, of the kinds each property is for, of each process ("classifiedMap": process definition to its "wf_processinfo"
 * element rows), in the graph of the element's scheme. It hands back whether it succeeded
 * ("success") and, if not, why ("errormsg").
 */
public class AdvancedPropertyBatchSettingTask extends AbstractTask {

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        List<BatchSettingProperty> properties = SerializationUtils
                .fromJsonStringToList((String) params.get("properties"), BatchSettingProperty.class);
        // Only the map's values are read; its process-definition keys play no part in the work.
        Map<Long, List<Long>> classifiedMap = (Map<Long, List<Long>>) params.get("classifiedMap");
        Map<String, Object> result = new HashMap<>();
        // Each element is saved as soon as it is handled, so the first RuntimeException ends the
        // run, while elements saved before it keep their changes and later ones are never touched.
        try {
            for (List<Long> elementIds : classifiedMap.values()) {
                for (Long elementId : elementIds) {
                    setProperties(elementId, properties);
                }
            }
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            result.put("success", Boolean.FALSE);
            result.put("errormsg", e.getMessage());
        }
        // Called on both paths, so the caller always gets a "success" flag, plus "errormsg" only
        // after a failure.
        feedbackCustomdata(result);
    }

    /**
     * Sets the properties on the element of the "wf_processinfo" row, in its scheme's graph.
     */
    private void setProperties(Long elementId, List<BatchSettingProperty> properties) {
        DynamicObject element = BusinessDataServiceHelper.loadSingle(elementId, "wf_processinfo");
        // The element row's "resourceid" names the "wf_resource" row whose "data" field is the
        // graph JSON of the element's scheme.
        DynamicObject resource = BusinessDataServiceHelper.loadSingle(element.get("resourceid"), "wf_resource");
        JSONObject graph = JSON.parseObject(resource.getString("data"));
        // Only the graph's top-level "childShapes" are searched; shapes nested inside other shapes
        // are not looked at.
        JSONArray shapes = graph.getJSONArray("childShapes");
        for (int i = 0; i < shapes.size(); i++) {
            JSONObject shape = shapes.getJSONObject(i);
            // A shape matches when its "resourceId" equals the row's "elementid"; every matching
            // shape is written to, not just the first.
            if (!element.getString("elementid").equals(shape.getString("resourceId"))) {
                continue;
            }
            JSONObject cell = shape.getJSONObject("properties");
            // A shape without a "properties" object gets an empty one, so the puts below always
            // have a target.
            if (cell == null) {
                cell = new JSONObject();
                shape.put("properties", cell);
            }
            for (BatchSettingProperty property : properties) {
                // A null or empty stencil-type list means the property applies to every kind of
                // element; otherwise the element's "stenciltype" must be listed, so a property
                // limited to ["AuditTask"] skips an element of type "UserTask".
                if (property.getStencilTypes() != null && !property.getStencilTypes().isEmpty()
                        && !property.getStencilTypes().contains(element.getString("stenciltype"))) {
                    continue;
                }
                JSONObject target = cell;
                // With a group the value goes one level deeper: group "g" and property "p" end up
                // at properties.g.p, creating "g" when absent. A value already under the same key
                // is overwritten.
                if (WfUtils.isNotEmpty(property.getGroup())) {
                    target = cell.getJSONObject(property.getGroup());
                    if (target == null) {
                        target = new JSONObject();
                        cell.put(property.getGroup(), target);
                    }
                }
                target.put(property.getProperty(), property.getValue());
            }
        }
        // The graph is written back and saved even when no shape matched, in which case the data
        // is only re-serialized.
        resource.set("data", graph.toJSONString());
        SaveServiceHelper.save(new DynamicObject[] { resource });
    }
}
