package kd.bos.workflow.engine.extitf;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Helpers of the external interfaces (plugins given as a class or a script) set on processes and
 * bills. An interface is set as a JSON object of its "type" and the "id" of the class or script.
 */
public class ExternalInterfaceUtil {

    private ExternalInterfaceUtil() {
    }

    /**
     * The method of the interface the caller calls.
     */
    public static String getMethodName(ExtItfCallerType type) {
        return type.getMethodName();
    }

    /**
     * Whether the value sets an interface: a JSON object (or map) with a type and an id.
     */
    public static boolean isValidValue(Object value) {
        Map<?, ?> data = null;
        // Only maps and JSON texts can be valid; any other value, null included, is not.
        if (value instanceof Map) {
            data = (Map<?, ?>) value;
        } else if (value instanceof String && WfUtils.isJSONFormat(value)) {
            try {
                data = JSON.parseObject((String) value, JSONObject.class);
            } catch (RuntimeException e) {
                return false;
            }
        }
        return data != null && WfUtils.isNotEmptyString(data.get("type")) && WfUtils.isNotEmptyString(data.get("id"));
    }

    /**
     * The approval record of the bill as the configured class makes it: a class with a public
     * no-argument constructor and a public method queryApprovalRecord(String businessKey) that
     * returns the record's groups.
     */
    @SuppressWarnings("unchecked")
    public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String className, String businessKey) {
        try {
            // A new instance on each call, loaded by this class's loader.
            Object impl = Class.forName(className).getDeclaredConstructor().newInstance();
            return (List<IApprovalRecordGroup>) impl.getClass().getMethod("queryApprovalRecord", String.class)
                    .invoke(impl, businessKey);
        } catch (ReflectiveOperationException e) {
            // Failures, including an exception the method throws, come back as WFEngineException;
            // a null message becomes "null".
            throw new WFEngineException(String.valueOf(e.getMessage()), e);
        }
    }

    /**
     * The kinds of interface ("class", "script") offered, as one text.
     */
    public static String getTypes(String[] types) {
        // For example {"class", "script"} gives "class,script"; an empty array gives "".
        return String.join(",", types);
    }

    /**
     * What a field shows of an interface value: its "value" (the class or script it names), else
     * its "id", and in brackets its kind ("type"); a value that is no JSON object is shown as it is.
     */
    public static String getFormattedShowValue(String value) {
        if (!WfUtils.isJSONFormat(value)) {
            return value;
        }
        JSONObject data = JSON.parseObject(value);
        // A "value" wins over the "id"; one that is not text is written as JSON. For example
        // {"type":"class","id":"a.B"} shows "a.B(class)".
        Object shown = data.get("value") != null ? data.get("value") : data.get("id");
        String text = shown == null ? null : castObjectToJSON(shown);
        // With neither value nor id but with a type, the text is "null(class)", as String.format
        // writes null.
        return data.getString("type") == null ? text : String.format("%s(%s)", text, data.getString("type"));
    }

    /**
     * A value as text: a text as it is, anything else as JSON.
     */
    public static String castObjectToJSON(Object value) {
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    /**
     * Whether the validating interface the value sets lets the bill go on: a script's
     * plugin.validate(bill), else the method validate(DynamicObject) of the class, is asked.
     */
    @SuppressWarnings("unchecked")
    public static boolean invokeValidateExtItf(DynamicObject bill, String value) {
        Map<String, Object> data = JSON.parseObject(value, JSONObject.class);
        Object result;
        // Any type other than "script" is read as a class named by "id".
        if ("script".equals(data.get("type"))) {
            result = new ExtItfScriptExecutor().executeExtItf(ExtItfCallerType.VALIDATE, data, bill);
        } else {
            try {
                Object impl = Class.forName((String) data.get("id")).getDeclaredConstructor().newInstance();
                result = impl.getClass().getMethod(getMethodName(ExtItfCallerType.VALIDATE), DynamicObject.class)
                        .invoke(impl, bill);
            } catch (ReflectiveOperationException e) {
                throw new WFEngineException(String.valueOf(e.getMessage()), e);
            }
        }
        // Only a Boolean true passes; null or any other result fails the bill.
        return Boolean.TRUE.equals(result);
    }
}
