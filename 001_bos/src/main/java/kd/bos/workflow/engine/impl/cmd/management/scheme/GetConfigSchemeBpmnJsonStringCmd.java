/*
 * Returns the BPMN JSON for a configuration scheme in the request's language. A default scheme
 * yields its own stored resource. Any other scheme stores only a patch, which is applied to its
 * parent scheme's resource with BpmnDiffUtil, or the parent's JSON is returned as is when the
 * patch is empty. An optional state filter makes the command return null for a scheme in any other
 * state.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

public class GetConfigSchemeBpmnJsonStringCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private Log log = LogFactory.getLog(getClass());

	private Long schemeId;
	private String state;

	public GetConfigSchemeBpmnJsonStringCmd(Long schemeId, String state) {
		this.schemeId = schemeId;
		this.state = state;
	}

	@Override
	public String execute(CommandContext commandContext) {
		DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
		// A null state skips the filter; otherwise, a scheme whose state differs gives null rather
		// than an error.
		if (state != null && !state.equals(scheme.getState())) {
			//必须是查询对应状态的方案，否则返回空
			return null;
		}
		log.debug(String.format("获取方案%s[%s]的资源！", scheme.getNumber(), scheme.getId()));
		if (scheme.isAcquiescence()) { //默认方案
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
			String lang = RequestContext.get().getLang().toString();
			return ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
		} else {
		    return getSchemeBpmnJsonString(commandContext,scheme);
		}
	}

	/**
	 * Only one level of parent is used: the parent's resource is read as a complete model and is
	 * not merged with any patch of its own.
	 */
	private String getSchemeBpmnJsonString(CommandContext commandContext,DynamicConfigSchemeEntity scheme) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity patchResource = resourceManager.findById(scheme.getJsonResourceId());//差异资源
		DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager().findById(scheme.getParentSchemeId());
		ResourceEntity resource = resourceManager.findById(parentScheme.getJsonResourceId()); //父模型资源
		try {
			String lang = RequestContext.get().getLang().toString();
			String sourceJson = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);//父模型数据
			// An empty patch resource means the scheme has no changes from its parent, so the
			// parent JSON is returned without being parsed.
			if (!BpmnModelUtil.isEmptyResource(patchResource.getData())) {
				String content = ExtractMultiLanguageWordsUtil.getMultiLanguagePatchResourceData(patchResource, lang);//差异数据
				ObjectMapper mapper = new ObjectMapper();
				JsonNode source = mapper.readTree(sourceJson);//父模型json
				log.debug(String.format("方案%s[%s]合并差量: %s", scheme.getNumber(), scheme.getId(), content));

				//执行合并得到json
				JsonNode target = BpmnDiffUtil.applyPatch(source, content);//合并后的json
				log.debug(String.format("方案[%s]合并后的JSON: %s", scheme.getId(), target));

				return target.toString();
			} else {
				log.debug(String.format("方案%s[%s]没有差量!", scheme.getNumber(), scheme.getId()));

				return sourceJson;
			}
		} catch (IOException e) {
			// Parse failures are rethrown as a localized business error that names the scheme
			// number and id.
			throw new KDBizException(String.format(ResManager.loadKDString("获取方案%1$s“%2$s”的资源出错，原因：%3$s",
				"GetConfigSchemeBpmnJsonStringCmd_1", "bos-wf-engine"), scheme.getNumber(), scheme.getId(), e.getMessage()));
		}
	}

}
