/*
 * Imports a process and its configuration schemes from an exported scheme file. `execute` takes
 * the file's first process definition and the one scheme flagged as default, whose data is the
 * process graph. It can validate that graph, then either creates a new model and definition or
 * covers the newest existing definition of the same key. Finally `importSchemes` saves every
 * scheme against the resulting definition. `copyFields`, `newResource` and `setResourceData` are
 * the shared helpers for copying rows and writing graph resources.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityImpl;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

/**
 * Imports the first process definition of a scheme file with its schemes. Creating makes a model,
 * a disabled definition of version 1 and its schemes; covering gives the newest definition of the
 * same key the file's graph and schemes, adding the schemes it does not have yet. The result tells
 * "procDefId" and "modelId" (and for a created process also "newProcDefId" and "newModelId"), and,
 * in "validateResults", the problems the validation found as JSON.
 */
public class ImportSchemeCmd implements Command<Map<String, Object>> {

    private ExportScheme exportScheme;
    private ImportSchemeParameter parameter;

    public ImportSchemeCmd(ExportScheme exportScheme, ImportSchemeParameter parameter) {
        this.exportScheme = exportScheme;
        this.parameter = parameter;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Only the first process definition of the file is imported; an empty list fails here,
        // before anything is written.
        DynamicObject source = exportScheme.getProcessDefinitions().get(0);
        String key = source.getString("key");
        DynamicObject defaultScheme = null;
        // No break: if several schemes are flagged default, the last one in file order wins.
        for (DynamicObject scheme : exportScheme.getSchemes()) {
            if (scheme.getBoolean("acquiescence")) {
                defaultScheme = scheme;
            }
        }
        if (defaultScheme == null) {
            throw new WFIllegalArgumentException(String.format(
                    ResManager.loadKDString("文件中没有流程“%s”的默认方案。", "ImportSchemeCmd_1", "bos-wf-engine"), key));
        }
        // The default scheme's data is the process graph; the same string is written to every
        // graph resource below.
        String graph = defaultScheme.getString("data");
        // Without validation the list stays empty, so "validateResults" still holds the JSON of an
        // empty list rather than being absent.
        List<ValidationError> errors = parameter.isValidate() ? validate(graph) : new ArrayList<>();

        Map<String, Object> ret = new HashMap<>();
        ProcessDefinitionEntity definition;
        // Any import type other than COVER creates a new process.
        if (ImportType.COVER == parameter.getImportType()) {
            definition = cover(commandContext, key, source, graph);
        } else {
            definition = create(commandContext, key, source, graph);
            ret.put("newProcDefId", definition.getId());
            ret.put("newModelId", definition.getModelId());
        }
        // Schemes are saved only after the definition exists, because `saveScheme` matches and
        // links them by the definition's id.
        importSchemes(commandContext, definition, defaultScheme);
        ret.put("procDefId", definition.getId());
        ret.put("modelId", definition.getModelId());
        ret.put("validateResults", SerializationUtils.toJsonString(errors));
        return ret;
    }

    private ProcessDefinitionEntity create(CommandContext commandContext, String key, DynamicObject source,
            String graph) {
        // The model is inserted first so that its id can be set on the definition below.
        ModelEntity model = commandContext.getModelEntityManager().create();
        // Every file field except id and data is copied; version, publish, version state and
        // enable are then overwritten, so the file's values for them do not survive.
        copyFields(source, model);
        // Model and definition get two separate resources holding the same graph:
        // "<key>.graph_json" for the model, "<key>.json" for the definition.
        model.setBPMNXMLID(newResource(commandContext, key + ".graph_json", graph).getId());
        model.setVersion("1");
        model.setPublish(true);
        commandContext.getModelEntityManager().insert(model);

        ProcessDefinitionEntity definition = new ProcessDefinitionEntityImpl();
        copyFields(source, definition);
        definition.setModelId(model.getId());
        definition.setResourceId(newResource(commandContext, key + ".json", graph).getId());
        definition.setVersion("1");
        definition.setVersionState("newest");
        // The created definition starts disabled, although the model above is marked published.
        definition.setEnable("disable");
        commandContext.getProcessDefinitionEntityManager().insert(definition);
        return definition;
    }

    private ProcessDefinitionEntity cover(CommandContext commandContext, String key, DynamicObject source,
            String graph) {
        List<ProcessDefinitionEntity> definitions = commandContext.getProcessDefinitionEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("key", "=", key), new QFilter("versionstate", "=", "newest") });
        if (definitions.isEmpty()) {
            throw new WFIllegalArgumentException(String.format(
                    ResManager.loadKDString("流程“%s”不存在，无法覆盖。", "ImportSchemeCmd_2", "bos-wf-engine"), key));
        }
        // If more than one newest definition matches, only the first returned is covered.
        ProcessDefinitionEntity definition = definitions.get(0);
        // Only the name is taken from the file; all other definition fields keep their current
        // values.
        definition.getDynamicObject().set("name", source.get("name"));
        commandContext.getProcessDefinitionEntityManager().update(definition);
        setResourceData(commandContext, definition.getResourceId(), graph);
        ModelEntity model = commandContext.getModelEntityManager().findById(definition.getModelId());
        // Without a model only the definition's graph is replaced.
        if (model != null) {
            setResourceData(commandContext, model.getBPMNXMLID(), graph);
        }
        return definition;
    }

    /**
     * Saves each scheme of the file as a scheme of the definition, the default one first; the other
     * schemes are patches of the default one.
     */
    private void importSchemes(CommandContext commandContext, ProcessDefinitionEntity definition,
            DynamicObject defaultScheme) {
        // The default scheme has no parent and its id becomes the parent of all other schemes.
        DynamicConfigSchemeEntity parent = saveScheme(commandContext, definition, defaultScheme, null);
        for (DynamicObject scheme : exportScheme.getSchemes()) {
            // An identity comparison, so only the very object chosen as default is skipped.
            if (scheme != defaultScheme) {
                saveScheme(commandContext, definition, scheme, parent.getId());
            }
        }
    }

    private DynamicConfigSchemeEntity saveScheme(CommandContext commandContext, ProcessDefinitionEntity definition,
            DynamicObject source, Long parentSchemeId) {
        // A scheme is matched by definition and number; a match is updated in place, otherwise a
        // new scheme is inserted.
        List<DynamicConfigSchemeEntity> existing = commandContext.getDynamicConfigSchemeEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("procdefid", "=", definition.getId()),
                    new QFilter("number", "=", source.getString("number")) });
        String data = source.getString("data");
        if (!existing.isEmpty()) {
            DynamicConfigSchemeEntity scheme = existing.get(0);
            // The resource id is saved before `copyFields`, which could overwrite it with the
            // file's value, and is restored afterwards, so the existing resource is reused.
            Long jsonResourceId = scheme.getJsonResourceId();
            copyFields(source, scheme);
            scheme.setProcDefId(definition.getId());
            // The parent is set after the copy so that the file's parent, from the source
            // environment, is replaced.
            scheme.setParentSchemeId(parentSchemeId);
            scheme.setJsonResourceId(jsonResourceId);
            commandContext.getDynamicConfigSchemeEntityManager().update(scheme);
            setResourceData(commandContext, scheme.getJsonResourceId(), data);
            return scheme;
        }
        DynamicConfigSchemeEntity scheme = new DynamicConfigSchemeEntityImpl();
        copyFields(source, scheme);
        scheme.setProcDefId(definition.getId());
        scheme.setParentSchemeId(parentSchemeId);
        // A new scheme gets its own resource named "<number>.json" holding its data.
        scheme.setJsonResourceId(newResource(commandContext, source.getString("number") + ".json", data).getId());
        commandContext.getDynamicConfigSchemeEntityManager().insert(scheme);
        return scheme;
    }

    /**
     * Copies the fields of a row of the file to the entity, but its id and data.
     */
    private static void copyFields(DynamicObject source, Entity entity) {
        DynamicObject target = entity.getDynamicObject();
        for (String field : source.getPropertyNames()) {
            // Skipping id keeps the target's own identity; data lives in resources, not on the
            // row.
            if (!"id".equals(field) && !"data".equals(field)) {
                target.set(field, source.get(field));
            }
        }
    }

    private static ResourceEntity newResource(CommandContext commandContext, String name, String data) {
        ResourceEntityManager manager = commandContext.getResourceEntityManager();
        ResourceEntity resource = manager.create();
        resource.setName(name);
        resource.setData(data);
        manager.insert(resource);
        return resource;
    }

    private static void setResourceData(CommandContext commandContext, Long resourceId, String data) {
        ResourceEntityManager manager = commandContext.getResourceEntityManager();
        // A null id or a missing resource makes this a silent no-op, so covering never creates
        // resources.
        ResourceEntity resource = resourceId == null ? null : manager.findById(resourceId);
        if (resource != null) {
            resource.setData(data);
            // The content is cleared so the resource does not keep old content next to the new
            // data.
            resource.setContent(null);
            manager.update(resource);
        }
    }

    /**
     * The problems of the graph: a process without nodes, and flows whose source or target is not
     * one of its nodes.
     */
    private static List<ValidationError> validate(String graph) {
        List<ValidationError> errors = new ArrayList<>();
        Process process = ProcessDefinitionUtil.getBpmnModel(graph).getMainProcess();
        // A process with no nodes gets one error under the process id; any flows it has are also
        // reported below, since they cannot reach a node.
        if (process.findFlowElementsOfType(FlowNode.class).isEmpty()) {
            errors.add(new ValidationError(process.getId(),
                    ResManager.loadKDString("流程没有节点。", "ImportSchemeCmd_3", "bos-wf-engine")));
        }
        for (SequenceFlow flow : process.findFlowElementsOfType(SequenceFlow.class)) {
            // Example: nodes A and B and a flow from A to nothing gives exactly one error, under
            // that flow's id.
            if (!(flow.getSourceFlowElement() instanceof FlowNode) || !(flow.getTargetFlowElement() instanceof FlowNode)) {
                errors.add(new ValidationError(flow.getId(),
                        ResManager.loadKDString("连线没有连接两个节点。", "ImportSchemeCmd_4", "bos-wf-engine")));
            }
        }
        return errors;
    }
}
