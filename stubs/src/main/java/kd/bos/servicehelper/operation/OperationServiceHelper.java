// Stand-in for the host platform's operation service: runs an operation on bills of the in-memory
// store. What an operation does follows its key: "save" keeps the bill as a draft, "submit",
// "unsubmit", "audit" and "unaudit" move its status field "billstatus" (A draft, B submitted,
// C audited) when the bill is in the status the step starts from, "delete" removes a draft; any
// other key changes nothing. A bill that is missing or in the wrong status is an error of the
// result and is left as it was. The bills an operation ran on are then handed to the workflow, as
// the platform does: the class named "workflow" in the "operation/services.properties" resources
// is asked canSendWfMsg(entity, operation, variables) and, if so, sendTriggerProcessMsg(bills,
// operation, variables); sendTriggerEventMsg(bills, operation, variables) follows.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    private static final String STATUS = "billstatus";

    private OperationServiceHelper() {
    }

    /** Runs the operation on the stored bills with these primary keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = DataStore.get(entityNumber, id);
            if (bill == null) {
                result.getErrorInfos().add(new OperateErrorInfo("DataNotExist", String.valueOf(id),
                        String.format("数据“%s”不存在。", id), id));
                continue;
            }
            run(operationKey, bill, result, done);
        }
        trigger(operationKey, entityNumber, done, option);
        return finish(operationKey, result);
    }

    /** Runs the operation on these bills, saving them as it goes. */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            run(operationKey, bill, result, done);
        }
        trigger(operationKey, entityNumber, done, option);
        return finish(operationKey, result);
    }

    private static void trigger(String operationKey, String entityNumber, List<DynamicObject> bills,
            OperateOption option) {
        Properties services = new Properties();
        try {
            Enumeration<URL> files = OperationServiceHelper.class.getClassLoader()
                    .getResources("operation/services.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    services.load(in);
                }
            }
            String workflow = services.getProperty("workflow");
            if (workflow == null || bills.isEmpty()) {
                return;
            }
            Object task = Class.forName(workflow.trim()).getDeclaredConstructor().newInstance();
            Map<String, String> variables = option == null ? new HashMap<>() : option.getVariables();
            DynamicObject[] objs = bills.toArray(new DynamicObject[0]);
            if ((Boolean) task.getClass().getMethod("canSendWfMsg", String.class, String.class, Map.class)
                    .invoke(task, entityNumber, operationKey, variables)) {
                task.getClass().getMethod("sendTriggerProcessMsg", DynamicObject[].class, String.class, Map.class)
                        .invoke(task, objs, operationKey, variables);
            }
            task.getClass().getMethod("sendTriggerEventMsg", DynamicObject[].class, String.class, Map.class)
                    .invoke(task, objs, operationKey, variables);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot hand the bills to the workflow", e);
        }
    }

    private static void run(String operationKey, DynamicObject bill, OperationResult result,
            List<DynamicObject> done) {
        String status = bill.getString(STATUS);
        boolean draft = status == null || status.isEmpty() || "A".equals(status);
        String from;
        String to;
        switch (operationKey) {
            case "save":
                from = draft ? status : "A";
                to = "A";
                break;
            case "submit":
                from = draft ? status : "A";
                to = "B";
                break;
            case "unsubmit":
                from = "B";
                to = "A";
                break;
            case "audit":
                from = "B";
                to = "C";
                break;
            case "unaudit":
                from = "C";
                to = "A";
                break;
            case "delete":
                from = draft ? status : "A";
                to = null;
                break;
            default:
                from = status;
                to = status;
                break;
        }
        if (!Objects.equals(from, status)) {
            Object pk = bill.getPkValue();
            String title = bill.getString("billno") == null ? String.valueOf(pk) : bill.getString("billno");
            result.getErrorInfos().add(new OperateErrorInfo("BillStatusValidator", title,
                    String.format("单据状态为“%s”，不能执行“%s”操作。", status, operationKey), pk));
            return;
        }
        if ("delete".equals(operationKey)) {
            DataStore.delete(bill.getDataEntityType().getName(),
                    new QFilter[] {new QFilter("id", "=", bill.getPkValue())});
        } else {
            bill.set(STATUS, to);
            DataStore.save(bill);
        }
        result.getSuccessPkIds().add(bill.getPkValue());
        if (!"delete".equals(operationKey)) {
            done.add(bill);
        }
    }

    private static OperationResult finish(String operationKey, OperationResult result) {
        List<OperateErrorInfo> errors = result.getErrorInfos();
        result.setSuccess(errors.isEmpty());
        if (!errors.isEmpty()) {
            List<String> titles = new ArrayList<>();
            for (OperateErrorInfo error : errors) {
                titles.add(error.getTitle());
            }
            result.setMessage(String.format("“%s”操作失败的数据：%s。", operationKey, String.join(",", titles)));
        }
        return result;
    }
}
