/*
 * Imports a process from file text, choosing the path by a marker tag. "<DeployModel>" content is
 * deserialized as a deploy model and deployed, and "<ExportScheme>" content is deserialized as a
 * scheme and imported with ImportSchemeCmd. Both paths take the first record, require its type to
 * equal the expected processType, and choose create or overwrite by whether a row with the same
 * key exists. The result map holds success, plus modelId on success or message on failure, which
 * failed adds to the same map. Content with neither tag yields an empty map with no success key.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;

/**
 * 导入流程文件
 */
public class ImportProcessFileContentCmd implements Command<Map<String, Object>> {

    private String content;
    private String processType;

    private Log log = LogFactory.getLog(this.getClass());

    private static final String KEY_MODELID = "modelId";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";

    public ImportProcessFileContentCmd(String content, String processType) {
        this.content = content;
        this.processType = processType;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {

        if (WfUtils.isEmpty(this.content)) {
            return failed(new HashMap<>(), getFileContentIsEmptyTip());
        }

        int length = this.content.length();
        // Logs at most the first 255 characters, so a 1000-character file logs characters 0 to
        // 254.
        log.debug(String.format("ImportProcessFileContent: %s", content.substring(0, Math.min(255, length))));

        //包含"<DeployModel>"的内容则判定为模型文件
        if (this.content.indexOf("<DeployModel>") > -1) {
            // The model tag is tested first, so content holding both tags is imported as a model.
            return importProcessModel(commandContext);
        }
        //包含"<ExportScheme>"的内容则判定为方案文件
        else if (this.content.indexOf("<ExportScheme>") > -1) {
            return importProcessScheme(commandContext);
        }

        log.debug("invalid content.");

        // Callers get no success key here, unlike every other return path.
        return new HashMap<>();
    }

    private Map<String, Object> importProcessModel(CommandContext commandContext) {

        Map<String, Object> ret = new HashMap<>();
        // Success is preset to true; failed overwrites it and adds the message.
        ret.put(KEY_SUCCESS, true);

        DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
        // The serializer is set to ignore primary-key values of collections in the content.
        serializer.setColloctionIgnorePKValue(true);

        DeployModel deployModel = null;

        try {
            // Any deserialization exception is logged and then handled as a parse failure through
            // the null check below.
            deployModel = (DeployModel) serializer.deserializeFromString(this.content, null);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }

        if (deployModel == null) {
            return failed(ret, getFileContentParsingFailedTip());
        }

        List<DynamicObject> models = deployModel.getModels();
        // Only the first model's key, name and type drive the type check, the existence count and
        // the error text.
        DynamicObject model = models.get(0);
        String processNumber = model.getString("key");
        String processName = model.getString("name");
        String type = model.getString("type");

        // Exact comparison; the message reports the expected type, not the one found.
        if (!type.equals(this.processType)) {
            return failed(ret, String.format(getInconsistentProcessTypesTip(), this.processType));
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("key", "=", processNumber)
        };
        // Counts existing models with the same key; any count above zero tells DeployModelCmd to
        // work on the existing one.
        long count = commandContext.getModelEntityManager().countByFilter("id", filters, false);

        try {

            Long modelId = new DeployModelCmd(deployModel, count > 0).execute(commandContext);

            ret.put(KEY_MODELID, modelId);

            return ret;

        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            // Deploy errors become a failure message carrying number, name and the exception
            // message.
            return failed(ret, String.format(getImportFailedTip(), processNumber, processName, e.getMessage()));
        }

    }

    private Map<String, Object> importProcessScheme(CommandContext commandContext) {

        Map<String, Object> ret = new HashMap<>();
        ret.put(KEY_SUCCESS, true);

        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);

        ExportScheme exportScheme = null;

        try {
            exportScheme = (ExportScheme) serializer.deserializeFromString(this.content, null);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }

        if (exportScheme == null) {
            return failed(ret, getFileContentParsingFailedTip());
        }

        List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();

        //取第一个流程定义
        DynamicObject processDefinition = processDefinitions.get(0);
        String processNumber = processDefinition.getString("key");
        String processName = processDefinition.getString("name");
        String type = processDefinition.getString("type");

        if (!type.equals(this.processType)) {
            return failed(ret, String.format(getInconsistentProcessTypesTip(), this.processType));
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("key", "=", processNumber)
        };
        // Because the type has just matched processType, this also tells whether the caller asked
        // for a no-code flow.
        boolean isNoCodeFlow = ModelType.NoCodeFlow.name().equals(type);

        // Unlike the model path, existence is checked against process definitions; one or more
        // gives COVER, none gives CREATE.
        long count = commandContext.getProcessDefinitionEntityManager().countByFilter("id", filters, false);

        ImportSchemeParameter parameter = new ImportSchemeParameter();
        parameter.setName(processName);
        parameter.setNumber(processNumber);
        // The process number doubles as the import file name.
        parameter.setFilename(processNumber);
        //轻流程不做bpmn校验
        parameter.setValidate(!isNoCodeFlow);
        ImportType importType = count > 0 ? ImportType.COVER : ImportType.CREATE;
        parameter.setImportType(importType);

        try {
            Long modelId = null;

            Map<String, Object> map = new ImportSchemeCmd(exportScheme, parameter).execute(commandContext);

            // Only a newly created no-code flow is activated right away and has its model id
            // rewritten; its ids come from "newModelId" and "newProcDefId", while every other case
            // reads "modelId".
            if (isNoCodeFlow && ImportType.CREATE == importType) {
                Long newModelId = (Long) map.get("newModelId");
                Long newProcDefId = (Long) map.get("newProcDefId");
                new ActivateProcessDefinitionCmd(newProcDefId, null, null).execute(commandContext);

                if (ModelType.NoCodeFlow.name().equals(this.processType)) {
                    replaceModelIdInJson(commandContext, newModelId);
                }

                modelId = newModelId;
            } else {
                modelId = (Long) map.get(KEY_MODELID);
            }

            ret.put(KEY_MODELID, modelId);

            return ret;

        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            return failed(ret, String.format(getImportFailedTip(), processNumber, processName, e.getMessage()));
        }

    }

    /**
     * 把模型json、模型资源content中的模型id给替换成当前模型id
     */
    private void replaceModelIdInJson(CommandContext commandContext, Long newModelId) {

        // Each missing piece below, whether model, resource or data, logs an error and returns
        // with nothing changed.
        ModelEntity newModel = commandContext.getModelEntityManager().findById(newModelId, "bpmnxmlid");

        if (newModel == null) {
            log.error("model is null.");
            return;
        }

        ResourceEntity modelResource = commandContext.getResourceEntityManager().findById(newModel.getResourceId());

        if (modelResource == null) {
            log.error(String.format("resource is null. %s", newModelId));
            return;
        }

        String data = modelResource.getData();

        if (WfUtils.isEmpty(data)) {
            log.error(String.format("resourceData is null. %s", newModelId));
            return;
        }

        JSONObject json = JSON.parseObject(data);
        // The root resourceId of the stored JSON is taken as the id to replace. replaceAll treats
        // it as a regex and replaces every occurrence in the whole text, so resourceId "1001" and
        // new id 2002 turn each "1001" into "2002".
        String resourceId = json.getString("resourceId");
        String newId = String.valueOf(newModelId);
        if (resourceId != null && !resourceId.equals(newId)) {
            modelResource.setData(data.replaceAll(resourceId, newId));
        }

        // Each locale value gets the same replacement and null values are dropped; with no
        // resourceId the values are copied unchanged.
        ILocaleString multiData = modelResource.getContent();
        //资源内容可能为空
        if (null != multiData) {
            ILocaleString newMultiData = new LocaleString();
            for (Map.Entry<String, String> entry : multiData.entrySet()) {
                String value = entry.getValue();
                if (null != value) {
                    newMultiData.setItem(entry.getKey(), resourceId == null ? value : value.replaceAll(resourceId, newId));
                }
            }
            modelResource.setContent(newMultiData);
        }
    }


    /**
     * Mutates and returns the given map, keeping any keys already set.
     */
    private Map<String, Object> failed(Map<String, Object> ret, String message) {
        ret.put(KEY_SUCCESS, false);
        ret.put(KEY_MESSAGE, message);
        return ret;
    }


    private String getFileContentIsEmptyTip() {
        return ResManager.loadKDString("文件内容为空。", "ImportProcessFileContentCmd_1", "bos-wf-engine");
    }

    private String getFileContentParsingFailedTip() {
        return ResManager.loadKDString("文件内容解析失败。", "ImportProcessFileContentCmd_2", "bos-wf-engine");
    }

    private String getInconsistentProcessTypesTip() {
        return ResManager.loadKDString("流程类型不一致，导入的流程类型不是 %s。", "ImportProcessFileContentCmd_3", "bos-wf-engine");
    }

    private String getImportFailedTip() {
        // Arguments are, in order, process number, process name and failure reason.
        return ResManager.loadKDString("导入流程 %1$s（%2$s）失败，原因：%3$s", "ImportProcessFileContentCmd_4", "bos-wf-engine");
    }

}
