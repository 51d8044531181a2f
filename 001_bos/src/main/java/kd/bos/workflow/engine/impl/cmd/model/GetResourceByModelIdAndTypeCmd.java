package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * The resource of a model of a type ("graph_json" for its graph): the model's resource, whose name
 * ends with the type, e.g. "leave.graph_json"; null when the model or such a resource is missing.
 */
public class GetResourceByModelIdAndTypeCmd implements Command<ResourceEntity>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String type;

    public GetResourceByModelIdAndTypeCmd(Long modelId, String type) {
        this.modelId = modelId;
        this.type = type;
    }

    @Override
    public ResourceEntity execute(CommandContext commandContext) {
        ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
        if (model == null || model.getResourceId() == null) {
            return null;
        }
        ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getResourceId());
        // The match is on "." plus the type. So "json" does not match "leave.graph_json" (it ends
        // "_json"). A null type becomes ".null".
        return resource != null && resource.getName() != null && resource.getName().endsWith("." + type)
                ? resource : null;
    }
}
