/*
 * Carries out administrative actions on processes. Jumps, activation, abandonment, initialization
 * and scheme JSON reads run as commands through the inherited command executor. Definitions still
 * to initialize, bill pages and scheme ids are queried directly, and cached BPMN models are
 * evicted through the engine configuration. It also sets a default scheme on executions whose
 * scheme is missing or unknown, saving each execution straight through the data service.
 */
package kd.bos.workflow.engine.impl;

import java.util.HashMap;
import java.util.Map;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ManagementService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.cmd.management.InitProcessInfoCmd;

public class ManagementServiceImpl extends ServiceImpl implements ManagementService {

    @Override
    public List<Long> findToBeInitializedProcDefIds(boolean ongoing) {
        // Ids of definitions that already have a process info row. When ongoing is false this set
        // stays empty, so every definition is returned.
        Set<Long> initialized = new HashSet<>();
        if (ongoing) {
            for (DynamicObject row : QueryServiceHelper.query("wf_processinfo", "procdefid", null)) {
                initialized.add(row.getLong("procdefid"));
            }
        }
        List<Long> ids = new ArrayList<>();
        // Definitions are read in id order, so the result is sorted. Example: definitions 1, 2, 3
        // with info for 2 and ongoing true give [1, 3].
        for (DynamicObject row : QueryServiceHelper.query("wf_processdefinition", "id", null, "id")) {
            if (!initialized.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    @Override
    public void initProcessInfoByProcDefId(Long procDefId, String language) {
        commandExecutor.execute(new InitProcessInfoCmd(procDefId, language));
    }

    @Override
    public void jumpToNode(long processInstanceId, String destNodeId, String srcNodeId) {
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, destNodeId, srcNodeId));
    }

    @Override
    public void abandonProcessInstance(Long processInstanceId, ILocaleString cause) {
        // The abandon always runs with the fixed reason type "adminAbort".
        commandExecutor.execute(new AbandonProcessCmd(processInstanceId, cause, "adminAbort"));
    }

    /**
     * The reason is not kept: the stand-in jump (JumpToNodeCmd) records no history of the jump.
     */
    @Override
    public void jumpToNode(long processInstanceId, String destNodeId, boolean activateSuspended, String srcNodeId,
            ILocaleString reason) {
        // When asked, activation runs before the jump.
        if (activateSuspended) {
            commandExecutor.execute(new ActivateProcessInstanceByProcessInstanceIdCmd(processInstanceId, true));
        }
        commandExecutor.execute(new JumpToNodeCmd(processInstanceId, destNodeId, srcNodeId));
    }

    @Override
    public List<Map<String, Object>> getBillPageByType(String entityId, String modelType) {
        List<Map<String, Object>> pages = new ArrayList<>();
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "number,name", new QFilter[] {
            new QFilter("entityid", "=", entityId), new QFilter("modeltype", "=", modelType) }, "number")) {
            // Each page is a map of id (the form number) and name in the current locale; rows come
            // in form-number order.
            Map<String, Object> page = new HashMap<>();
            page.put("id", form.getString("number"));
            page.put("name", form.getLocaleString("name").getLocaleValue());
            pages.add(page);
        }
        return pages;
    }

    @Override
    public BpmnModel getDynamicConfigSchemeBpmnModel(Long schemeId) {
        String json = commandExecutor.execute(new GetConfigSchemeBpmnJsonStringCmd(schemeId, null));
        // A null scheme JSON gives null instead of a model.
        return json == null ? null : ProcessDefinitionUtil.getBpmnModel(json);
    }

    @Override
    public void removeBPMNModelCacheByScheme(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("wf_dynamicconfigscheme", "procdefid",
                new QFilter[] { new QFilter("id", "=", schemeId) });
        if (scheme != null) {
            // Evicts the cached model keyed by process definition id, so later reads do not get
            // the cached one; an unknown scheme changes nothing.
            processEngineConfiguration.getProcessDefinitionCache().remove(scheme.getLong("procdefid"));
        }
    }

    @Override
    public void removeBPMNModelCacheByProcessInstance(Long processInstanceId) {
        DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst", "processdefinitionid",
                new QFilter[] { new QFilter("id", "=", processInstanceId) });
        if (instance != null) {
            // The same eviction, with the definition found through the instance's history row.
            processEngineConfiguration.getProcessDefinitionCache().remove(instance.getLong("processdefinitionid"));
        }
    }

    @Override
    public void fixProcInstSchemeIdByProcDefId(Set<Long> procDefIds) {
        for (Long procDefId : procDefIds) {
            Set<Long> schemes = new HashSet<>();
            Long defaultScheme = null;
            for (DynamicObject scheme : QueryServiceHelper.query("wf_dynamicconfigscheme", "id,acquiescence",
                    new QFilter[] { new QFilter("procdefid", "=", procDefId) })) {
                schemes.add(scheme.getLong("id"));
                // If several schemes are marked acquiescence, the last one read becomes the
                // default.
                if (scheme.getBoolean("acquiescence")) {
                    defaultScheme = scheme.getLong("id");
                }
            }
            // Without a default scheme there is nothing to set, so this definition's executions
            // are left unchanged.
            if (defaultScheme == null) {
                continue;
            }
            for (DynamicObject execution : BusinessDataServiceHelper.load("wf_execution", "id,schemeid",
                    new QFilter[] { new QFilter("processdefinitionid", "=", procDefId) })) {
                Object schemeId = execution.get("schemeid");
                // An execution keeps its scheme only if that scheme belongs to this definition.
                // Example: schemes {10, 11} with default 11; an execution with 7 or none gets 11,
                // and one with 10 keeps 10.
                if (schemeId == null || !schemes.contains(execution.getLong("schemeid"))) {
                    execution.set("schemeid", defaultScheme);
                    // Each changed execution is saved on its own as soon as it is set.
                    SaveServiceHelper.save(new DynamicObject[] { execution });
                }
            }
        }
    }
}
