package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * The operations a node's time control may run: a message can always be sent; once the time is
 * up ("onDuration") a node other than a bill task can also be approved automatically.
 */
public class ExpireOperationUtil {

    private ExpireOperationUtil() {
    }

    /**
     * What the operation page of a time control starts with: the operation set ("operation", as a
     * map; null when none) and the operations offered ("operations").
     */
    public static Map<String, Object> getExpireOperation(Object operation, String stencilType, String controlType) {
        Map<String, Object> params = new HashMap<>();
        Object current = operation;
        // A stored operation may be JSON text; empty text means none is set, and an object of any
        // other type is passed on as it is.
        if (operation instanceof String) {
            current = ((String) operation).isEmpty() ? null : JSON.parseObject((String) operation);
        }
        params.put("operation", current);
        List<String> operations = new ArrayList<>();
        operations.add("sendMessage");
        // Automatic approval is offered only once the time is up and never for a bill task;
        // "sendMessage" always comes first.
        if ("onDuration".equals(controlType) && !"BillTask".equals(stencilType)) {
            operations.add("autoAudit");
        }
        params.put("operations", operations);
        return params;
    }
}
