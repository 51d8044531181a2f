/*
 * Imports a batch of exported process schemes, running one ImportSchemeCmd per parameter inside
 * the same command context. Each entry is deserialized from its DCXML content and imported, and
 * its new process definition id is written back onto the parameter; entries marked DONOTHING are
 * skipped. Validation errors are collected only for COVER imports and returned. After the loop,
 * one operation log records how many schemes were imported, with their name[number] list.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

/**
 * 导入方案集合
 */
public class ImportSchemesCmd implements Command<List<ValidationError>> {

	private Log log = LogFactory.getLog(getClass());

	private List<ImportSchemeParameter> parameters;
	private String appId;

	public ImportSchemesCmd(List<ImportSchemeParameter> parameters) {
		this.parameters = parameters;
	}

	public ImportSchemesCmd(List<ImportSchemeParameter> parameters, String appId) {
		this.parameters = parameters;
		this.appId = appId;
	}

	@Override
	public List<ValidationError> execute(CommandContext commandContext) {
		// A null or empty list is an error, not an empty result.
		if (parameters == null || parameters.isEmpty()) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("导入方案所需参数“parameters”不能为空。", "ImportSchemesCmd_1",
					"bos-wf-engine"));
		}
		StringBuilder sb = new StringBuilder();
		ExportScheme exportScheme = null;
		DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);

		int count = 0;
		List<ValidationError> processValidateResults = new ArrayList<>();
		for (ImportSchemeParameter parameter : parameters) {
			if (ImportType.DONOTHING == parameter.getImportType()) {
				log.debug(String.format("%s 方案文件不导入", parameter.getFilename()));
				continue;
			}
			boolean isCover = ImportType.COVER == parameter.getImportType();
			exportScheme = (ExportScheme) serializer.deserializeFromString(parameter.getSchemeContent(),null);
			Map<String, Object> validateInformation	=new  ImportSchemeCmd(exportScheme, parameter).execute(commandContext);

			Long processDefinitionId=null;
			// The result map may be null or empty. The process definition id then stays null, yet
			// the scheme is still counted, logged and passed to the event and lifecycle steps.
			if(validateInformation != null && !validateInformation.isEmpty()){
				processDefinitionId=(Long) validateInformation.get("procDefId");
				parameter.setProcessDefinitionId(processDefinitionId);
				if(isCover){
					Object validateObject = validateInformation.get("validateResults");
					if(validateObject != null){
						// validateResults is carried as a JSON string and parsed back into
						// ValidationError objects.
						List<ValidationError> validateResults = SerializationUtils.fromJsonStringToList(validateObject.toString(), ValidationError.class);
						processValidateResults.addAll(validateResults);
					}
				}
			}

			sb.append(parameter.getName()).append('[').append(parameter.getNumber()).append("] ");
			count++;

			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {// enableBecEventDispatcher

				Map<String, Object> params = new HashMap<>();
				params.put("processDefinitionId", processDefinitionId);
				// Fired only when the engine enables the BEC event dispatcher, once per imported
				// scheme, with the process definition id as its JSON payload.
				new EventTriggerCmd("wf.AfterImportSchemeEvent", SerializationUtils.toJsonString(params))
						.execute(commandContext);
			}
			// The id is copied to a final local so the listener below can capture it; one listener
			// is added per imported scheme.
			final Long procDefId = processDefinitionId;
			// The lifecycle listener runs when the command context closes, after the import work.
			// Its exceptions are logged and not rethrown, so they do not fail the import.
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {
				@Override
				public void closed(CommandContext commandContext) {
					try {
						NodeLifecycleUtil.executeLifecycleImportSchemesListener(procDefId);
					} catch (Exception e) {
						log.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			});
		}
		// count and the summary include only entries that were not skipped.
		WfUtils.addLogByAppId("wf_processdefinition", ResManager.loadKDString("导入流程及方案", "ImportSchemesCmd_2",
				"bos-wf-engine"), String.format(ResManager.loadKDString("共导入%1$s个流程(及方案)，详情：%2$s。",
						"ImportSchemesCmd_3", "bos-wf-engine"), count, sb.toString()),this.appId);
		return processValidateResults;
	}

}
