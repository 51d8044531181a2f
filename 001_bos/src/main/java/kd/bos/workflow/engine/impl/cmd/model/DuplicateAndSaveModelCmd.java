/*
 * Copies a stored workflow model under a new key and name, as given in the caller's property map.
 * execute loads the source model and reads its stored graph content. It then writes a rewritten
 * copy of that content as a new resource, and creates a new model row that points to that
 * resource. Finally it records an operation log entry. The resource is written before the model
 * because the new model must carry the new resource id.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 根据旧流程的ModelID复制一个流程
 */
public class DuplicateAndSaveModelCmd implements Command<Long>, Serializable {

	private static final long serialVersionUID = 4988253582369413906L;

	private Long modelId;
	/**
	 * Being transient, this map is not restored when the command is deserialized. A deserialized
	 * command would then fail the null check in execute. The keys read are key, name, description,
	 * orgunitid, businessid, entrabill, entrabillid and applicationid.
	 */
	private transient Map<String, Object> duplicateProperties;
	public DuplicateAndSaveModelCmd(Long modelId,Map<String, Object> duplicateProperties) {
		this.modelId = modelId;
		this.duplicateProperties = duplicateProperties;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		if (null == modelId || null == duplicateProperties) {
			throw new WFIllegalArgumentException("modelId is null");
		}

		ModelEntity modelEntity = commandContext.getModelEntityManager().findById(modelId);
		// A missing model, or one that is not a ModelEntityImpl, falls through to return null
		// without writing anything.
		if(modelEntity instanceof ModelEntityImpl) {
			ModelEntityImpl modelEntityImpl=(ModelEntityImpl) modelEntity;
			Long bpmnxmlId = modelEntityImpl.getBPMNXMLID();
			if (bpmnxmlId == null) {
				throw new WFIllegalArgumentException("resources is not setting!");
			}
			// insertModel needs the id of the copied graph resource, so the resource must be
			// inserted first.
			Long newBpmnxmlId = insertBpmnxml(commandContext,modelEntity);
			ModelEntity newModelEntity= insertModel(commandContext,modelEntity, newBpmnxmlId);
			String appType = "wf";
			// The log's application type is "bpm" only for models of type BizFlow; every other
			// type is logged as "wf".
			if ("BizFlow".equals(newModelEntity.getType())) {
				appType = "bpm";
			}
			WfUtils.addLog("wf_model", ResManager.loadKDString("复制流程","DuplicateAndSaveModelCmd_2","bos-wf-engine",new Object[0]), String.format(ResManager.loadKDString("通过流程“%1$s”成功复制流程“%2$s”。","DuplicateAndSaveModelCmd_3","bos-wf-engine",new Object[0]), modelEntity.getKey(), newModelEntity.getKey()), appType);
			return newModelEntity.getId();
		}
		return null;

	}
	/**
	 * Pairs each new value with the source model's old value, so that BpmnModel.copy can replace
	 * the source identity inside the graph with the new one.
	 */
	private DuplicateModel getDuplicateModel(ModelEntity modelEntity) {
		String key = (String) duplicateProperties.get("key");
		ILocaleString name = (ILocaleString) duplicateProperties.get("name");
		ILocaleString description = (ILocaleString) duplicateProperties.get("description");
		Long orgunitid = (Long) duplicateProperties.get("orgunitid");
		Object businessIdObj = duplicateProperties.get("businessid");
		// A missing businessid becomes an empty string, and any other object is turned into text
		// with toString.
		String businessId = businessIdObj == null ? "" : businessIdObj.toString();
		DuplicateModel duplicateModel=new DuplicateModel();
		duplicateModel.setModelKey(key);
		duplicateModel.setModelName(name);
		duplicateModel.setModelBusinessId(businessId);
		duplicateModel.setModelDescription(description);
		// The org unit is set only when it changes. A requested 100 against a source of 100 gives
		// null, while a requested 200 against a source of 100 gives 200.
		duplicateModel.setModelOrgunitid(
				orgunitid.equals(modelEntity.getOrgUnitId()) ? null
						: orgunitid
				);
		duplicateModel.setModelKeyOld(modelEntity.getKey());
		duplicateModel.setModelNameOld(modelEntity.getName());
		duplicateModel.setModelDescriptionOld(modelEntity.getDescription());
		duplicateModel.setModelBusinessIdOld(modelEntity.getBusinessId());
		return duplicateModel;
	}
	private String getOldModelBillName(String entraBillId) {
		String oldModelBillName=null;


		return oldModelBillName;
	}

	private Long insertBpmnxml(CommandContext commandContext,ModelEntity modelEntity) {


		// 保存xml
		ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
		String newContent = getNewContent(resourceEntityManager, modelEntity);     //获取新的文件内容，并修改ID或Key
		return insertBpmnxmlDo(resourceEntityManager, newContent);
	}

	/**
	 * Creates and inserts the resource, then returns the id assigned to it on insert.
	 */
	private Long insertBpmnxmlDo(ResourceEntityManager resourceEntityManager, String newContent) {
		ResourceEntity newBPMNResourceEntity = resourceEntityManager.create();
		newBPMNResourceEntity.setData(newContent);
		// The resource name is the new key plus ".graph_json", so key "leave" gives
		// "leave.graph_json".
		String name=duplicateProperties.get("key")+"."+"graph_json";//设计器数据文件名
		newBPMNResourceEntity.setName(name);
		resourceEntityManager.insert(newBPMNResourceEntity);
		return newBPMNResourceEntity.getId();
	}

	/**
	 * Parses the source resource's data into a BpmnModel and copies it with the new identity. The
	 * copy is then encoded back to graph JSON, so the stored text carries the new key and name
	 * rather than the old ones.
	 */
	private String getNewContent(ResourceEntityManager resourceEntityManager, ModelEntity modelEntity) {

		String newContent=null;
		Long bpmnxmlId = modelEntity.getBPMNXMLID();
		ResourceEntity BPMNResourceEntity= resourceEntityManager.findById(bpmnxmlId);
		String content = BPMNResourceEntity.getData();
		BpmnModel model=ProcessDefinitionUtil.getBpmnModel(content);
		DuplicateModel duplicateModel = getDuplicateModel(modelEntity);
		BpmnModel modelNew=model.copy(duplicateModel);
		newContent=GraphCodecUtils.convertBpmnModelToJSON(modelNew);
		return newContent;
	}

	private ModelEntity insertModel(CommandContext commandContext,ModelEntity modelEntity,Long bpmnxmlId) {
		Long newModelId =null;
		ModelEntity newModelEntity = commandContext.getModelEntityManager().create();

		newModelEntity.setBPMNXMLID(bpmnxmlId);
		// The copy starts with an empty version, no deployment and an unpublished state, whatever
		// the source had.
		newModelEntity.setVersion("");
		newModelEntity.setDeploymentId(null);
		newModelEntity.setPublish(false);

		String key = (String) duplicateProperties.get("key");
		// Name and description are read here as OrmLocaleValue and reduced to their current-locale
		// text. getDuplicateModel instead passes the full localized value into the graph copy.
		String name = ((OrmLocaleValue) duplicateProperties.get("name")).getLocaleValue();
		String businessId = (String) duplicateProperties.get("businessid");
		String description = ((OrmLocaleValue) duplicateProperties.get("description")).getLocaleValue();
		String entrabill = (String) duplicateProperties.get("entrabill");
		String entrabillid = (String) duplicateProperties.get("entrabillid");
		Long orgunitid = (Long) duplicateProperties.get("orgunitid");
		String applicationId = (String) duplicateProperties.get("applicationid");
		newModelEntity.setKey(key);
		newModelEntity.setName(name);
		newModelEntity.setBusinessId(businessId);
		newModelEntity.setDescription(description);
		newModelEntity.setEntraBill(entrabill);
		newModelEntity.setEntraBillId(entrabillid);
		newModelEntity.setApplicationId(applicationId);
		newModelEntity.setOrgUnitId(orgunitid);
		// Type, operation and category come from the source model, not from the property map.
		newModelEntity.setType(modelEntity.getType());
		newModelEntity.setOperation(modelEntity.getOperation());
		newModelEntity.setCategory(modelEntity.getCategory_2());
		commandContext.getModelEntityManager().insert(newModelEntity);
		newModelId = newModelEntity.getId();
		// Runs after the insert because it needs the new model's id to store the extracted
		// multilingual words.
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnxmlId,name,newModelId,"",key);
		return newModelEntity;
	}




}
