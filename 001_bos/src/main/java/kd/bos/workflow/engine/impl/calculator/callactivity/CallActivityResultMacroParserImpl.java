/*
 * Resolves a subprocess result macro to the value stored on the process instance, and can also
 * publish a one-item display list for that value. parseMacro takes one of two paths. If the
 * "percomputation_ctx" transient variable is present, it returns "approve" at once. Otherwise it
 * derives the activity id from the macro name and reads that activity's result variable. Both
 * paths pass the key to buildEnumText, which acts only when the "buildEnumMarcoMark" transient
 * flag is set.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.DefaultMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 子流程结果宏解析器
 */
public class CallActivityResultMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    private static Log logger = LogFactory.getLog(CallActivityResultMacroParserImpl.class.getName());
    /**
     * Insertion-ordered map from result key to localized label, filled once per instance in the
     * constructor; keys "30" and "40" are used as they stand.
     */
    private Map<String, String> types = new LinkedHashMap<String, String>();
    public CallActivityResultMacroParserImpl(String macro) {
        super(macro);
        types.put("approve", ResManager.loadKDString("审批通过", "ExpressionPropUtils_22", "bos-wf-engine"));
        types.put("reject", ResManager.loadKDString("审批不通过", "ExpressionPropUtils_32", "bos-wf-engine"));
        types.put("30", ResManager.loadKDString("审批终止", "ExpressionPropUtils_27", "bos-wf-engine"));
        types.put("40", ResManager.loadKDString("管理员终止", "ExpressionPropUtils_28", "bos-wf-engine"));
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        if (execution.getTransientVariable("percomputation_ctx") != null) {
            String result = "approve";
            buildEnumText(execution, result);
            return result;
        }

        // Strips the trailing "SubProcessResult", so "CallActivity1SubProcessResult" reads the
        // variable "CallActivity1_subProcessResult"; the macro must be at least that suffix long
        // or substring throws.
        String activityid = this.macro.substring(0, this.macro.length() - "SubProcessResult".length());
        Object ret = execution.getProcessInstance().getVariable(String.format("%s_%s", activityid, "subProcessResult"));
        logger.debug(String.format("获取[%s]的子流程结果[%s]", activityid, ret));
        // String.valueOf turns a null result into "null", which has no label and so gets an empty
        // name, while the raw value is still returned.
        buildEnumText(execution, String.valueOf(ret));
        return ret;
    }
	/**
	 * 处理枚举值宏的显示值
	 */
	protected void buildEnumText(ExecutionEntity execution, String key) {
		// The mark is removed once consumed, so a single flag yields a single list; a key missing
		// from types gets an empty name rather than null.
		if (execution.getTransientVariable("buildEnumMarcoMark") != null) {
			execution.removeTransientVariable("buildEnumMarcoMark");
			List<ValueMapItem> items = new ArrayList<>(1);
			ValueMapItem item = new ValueMapItem();
			item.setValue(key);
			String n = types.get(key);
			if (n == null) {
				n = "";
			}
			item.setName((LocaleString) WfUtils.getMultiLangValue(n));
			items.add(item);
			execution.setTransientVariable("enumMarcoCombos", items);
		}
	}
}
