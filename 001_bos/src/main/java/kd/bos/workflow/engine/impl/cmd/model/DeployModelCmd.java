/*
 * Deploys a model from a model file into this environment. `execute` picks the file's first model
 * and looks up its graph by name with `getGraph`. It either creates a new model or, when covering,
 * reuses the model of the same key, copying the file's fields onto it. It writes the graph into
 * the model's existing resource or a new one, clears the deployment and publish state, then
 * extracts multi-language words and logs the import.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Saves the first model of a model file, with its graph, as a model of this environment: a new one,
 * or, when covering, the model of the same key. The model is not published here, whatever it was
 * where it came from.
 */
public class DeployModelCmd implements Command<Long> {

    private DeployModel deployModel;
    private boolean cover;

    public DeployModelCmd(DeployModel deployModel, boolean cover) {
        this.deployModel = deployModel;
        this.cover = cover;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Only the first model of the file is deployed.
        DynamicObject source = deployModel.getModels().get(0);
        String key = source.getString("key");
        // The graph is read before any write, so a file without "<key>.graph_json" fails with
        // nothing saved.
        String graph = getGraph(key);

        ModelEntityManager modelManager = commandContext.getModelEntityManager();
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ModelEntity model = null;
        if (cover) {
            // The first model of the key is covered; without cover a new model is always created,
            // even if the key exists.
            List<ModelEntity> models = modelManager.findByQueryFilters(new QFilter[] { new QFilter("key", "=", key) });
            model = models.isEmpty() ? null : models.get(0);
        }
        boolean isNew = model == null;
        if (isNew) {
            model = modelManager.create();
        }
        // The current resource id is read before the copy, which skips bpmnxmlid so the file's
        // resource id, from another environment, never replaces it.
        Long resourceId = model.getBPMNXMLID();
        for (String field : source.getPropertyNames()) {
            if (!"id".equals(field) && !"bpmnxmlid".equals(field)) {
                model.getDynamicObject().set(field, source.get(field));
            }
        }

        // An existing resource is overwritten in place; a missing one (new model or deleted
        // resource) is created under "<key>.graph_json".
        ResourceEntity resource = resourceId == null ? null : resourceManager.findById(resourceId);
        if (resource == null) {
            resource = resourceManager.create();
            resource.setName(key + ".graph_json");
            resource.setData(graph);
            resourceManager.insert(resource);
        } else {
            resource.setData(graph);
            resourceManager.update(resource);
        }
        model.setBPMNXMLID(resource.getId());
        // The deployment link is cleared so the model does not refer to a deployment it is not
        // part of here.
        model.setDeploymentId(null);
        model.setPublish(false);
        if (isNew) {
            modelManager.insert(model);
        } else {
            modelManager.update(model);
        }
        // Words are extracted from the graph's resource, with an empty fourth argument, after the
        // model has been saved.
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resource.getId(), model.getName().getLocaleValue(),
                model.getId(), "", key);
        WfUtils.addLog("wf_model", ResManager.loadKDString("导入流程", "DeployModelCmd_1", "bos-wf-engine"),
                String.format(ResManager.loadKDString("导入流程“%s”。", "DeployModelCmd_2", "bos-wf-engine"), key));
        return model.getId();
    }

    /**
     * The graph JSON of the model of the key: the file's resource named "&lt;key&gt;.graph_json".
     */
    private String getGraph(String key) {
        for (DynamicObject resource : deployModel.getResources()) {
            if ((key + ".graph_json").equals(resource.getString("name"))) {
                return resource.getString("data");
            }
        }
        throw new WFIllegalArgumentException(String.format(
                ResManager.loadKDString("文件中没有流程“%s”的流程图。", "DeployModelCmd_3", "bos-wf-engine"), key));
    }
}
