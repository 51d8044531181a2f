/*
 * Rebuilds the records of workflow roles that process models refer to. It deletes every existing
 * workflowRole record, then for each model loads the graph resource named by its bpmnxmlid and
 * collects the role values found anywhere in the JSON, each once and in the order first met. It
 * saves one record per role. A model whose resource row is missing or whose data cannot be parsed
 * counts as failed and gets no records, so its old records stay deleted. A model with no roles
 * still counts as a success. Both counts are fed back as custom data.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Initialises the records of the base data that process models refer to: the records are made
 * anew, one "wf_basedatarefrecord" row per model ("modelid") and workflow role that the model's
 * graph names anywhere as {"type": "role", "value": role id} (type "workflowRole", value the id).
 * Reports the models recorded ("success") and those whose graph could not be read ("failed").
 */
public class BaseDataRefRecordInitTask extends AbstractTask {

    private static final String RECORD = "wf_basedatarefrecord";
    private static final String TYPE = "type";
    private static final String VALUE = "value";

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) {
        // The delete runs before any model is read, so a rerun does not duplicate records, and
        // records of models that now fail are not kept.
        DeleteServiceHelper.delete(RECORD, new QFilter[] { new QFilter(TYPE, "=", "workflowRole") });
        int success = 0;
        int failed = 0;
        for (DynamicObject model : QueryServiceHelper.query("wf_model", "id,bpmnxmlid", null)) {
            DynamicObject resource = QueryServiceHelper.queryOne("wf_resource", "data",
                    new QFilter[] { new QFilter("id", "=", model.get("bpmnxmlid")) });
            Set<String> roles = new LinkedHashSet<>();
            // A missing resource row (resource is null), a data string that parses to null, and a
            // fastjson parse error all raise a RuntimeException and are counted here as failed.
            try {
                collectRoles(Objects.requireNonNull(JSON.parseObject(resource.getString("data"))), roles);
            } catch (RuntimeException e) {
                failed++;
                continue;
            }
            List<DynamicObject> records = new ArrayList<>();
            for (String role : roles) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
                record.set(TYPE, "workflowRole");
                record.set(VALUE, role);
                record.set("modelid", model.get("id"));
                records.add(record);
            }
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            success++;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("success", success);
        data.put("failed", failed);
        feedbackCustomdata(data);
    }

    /**
     * Walks maps and lists to any depth, so {"n":[{"type":"role","value":7}]} adds "7". A map that
     * matches is still walked through its values, which catches roles nested inside it, and values
     * other than maps and lists are skipped.
     */
    private static void collectRoles(Object json, Set<String> roles) {
        if (json instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) json;
            if ("role".equals(map.get(TYPE)) && map.get(VALUE) != null) {
                roles.add(String.valueOf(map.get(VALUE)));
            }
            map.values().forEach(v -> collectRoles(v, roles));
        } else if (json instanceof List) {
            ((List<?>) json).forEach(v -> collectRoles(v, roles));
        }
    }
}
