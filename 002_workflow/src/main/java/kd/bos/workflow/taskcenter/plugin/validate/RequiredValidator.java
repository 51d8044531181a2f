package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.workflow.engine.WfUtils;

/**
 * Checks that a bill's fields that must be filled in before approval are filled in. The fields are
 * given by key ("entry.field" for a field of an entry, checked in every row) with the names shown.
 */
public class RequiredValidator {

    private final String entityNumber;
    private final DynamicObject dataEntity;
    private final Map<String, String> mustInputFields;

    public RequiredValidator(String entityNumber, DynamicObject dataEntity, Map<String, String> mustInputFields) {
        this.entityNumber = entityNumber;
        this.dataEntity = dataEntity;
        this.mustInputFields = mustInputFields;
    }

    /**
     * The errors of the fields left empty, or null when all are filled in.
     */
    public OperationResult validate() {
        OperationResult result = new OperationResult();
        for (Map.Entry<String, String> field : mustInputFields.entrySet()) {
            // split takes a regular expression, so the dot is escaped. For "entry.field.x" only
            // "entry" and "field" are used.
            String[] path = field.getKey().split("\\.");
            boolean empty;
            if (path.length > 1) {
                // An entry with no rows counts as filled. One empty row makes the whole field
                // count as empty, and once it does, || skips the remaining checks.
                empty = false;
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(path[0]);
                for (DynamicObject row : rows) {
                    empty = empty || isEmpty(row.get(path[1]));
                }
            } else {
                empty = isEmpty(dataEntity.get(path[0]));
            }
            // One error per field, not per row, so each field is named once.
            if (empty) {
                String message = String.format(ResManager.loadKDString("请填写“%s”。", "RequiredValidator_1",
                        "bos-wf-formplugin"), field.getValue());
                // Every error carries the bill's primary key, even when the empty field belongs to
                // an entry row.
                result.getErrorInfos().add(new OperateErrorInfo("mustInput", entityNumber, message,
                        dataEntity.getPkValue()));
            }
        }
        if (result.getErrorInfos().isEmpty()) {
            // Null, not an empty result, so callers go on when they get null.
            return null;
        }
        // The result's message is the first error's message, in the map's iteration order.
        result.setMessage(result.getErrorInfos().get(0).getMessage());
        return result;
    }

    private static boolean isEmpty(Object value) {
        // Any other value, null included, goes to the string check, since null is never an
        // instance of ILocaleString.
        if (value instanceof ILocaleString) {
            return WfUtils.isEmpty((ILocaleString) value);
        }
        return WfUtils.isEmptyString(value);
    }
}
