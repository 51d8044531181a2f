package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.Rows.save;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The host's part of the approval page tests: an expense claim whose process has the approval
 * node "audit1" (decisions "consent" and "reject", leading to the approval node "audit2" and the
 * end), a to-do task of it with its participant, and the approval pages opened for a task.
 */
final class ApprovalTasks {

    /**
     * Only audit1 has decisions. Its option numbers "consent" and "reject" are the values the
     * tests refer to.
     */
    static final String GRAPH = "{\"properties\":{\"process_id\":\"expense\"},\"childShapes\":["
            + "{\"resourceId\":\"audit1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Manager\","
            + "\"number\":\"N1\",\"circulateModel\":{\"circulateWhenMatch\":true},\"decisionOptions\":["
            + "{\"id\":\"d1\",\"number\":\"consent\",\"name\":\"Agree\",\"auditType\":\"approve\",\"defaultDecision\":true},"
            + "{\"id\":\"d2\",\"number\":\"reject\",\"name\":\"Send back\",\"auditType\":\"reject\"}]},"
            + "\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"gw\"}},"
            + "{\"resourceId\":\"gw\",\"stencil\":{\"id\":\"ExclusiveGateway\"},\"outgoing\":[{\"resourceId\":\"f2\"},{\"resourceId\":\"f3\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit2\"}},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"audit2\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Finance\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndEvent\"},\"properties\":{\"name\":\"End\"}}]}";

    private ApprovalTasks() {
    }

    /** The users, the bill type's form and the process definition of the claims. */
    static void setUp(long procDefId) {
        save("bos_formmeta", "number", "er_expense", "name", "Expense", "modeltype", "BillFormModel");
        save("bos_user", "id", 301L, "name", "Ann", "number", "U301", "enable", "1");
        save("bos_user", "id", 302L, "name", "Bob", "number", "U302", "enable", "1");
        save("bos_user", "id", 303L, "name", "Cid", "number", "U303", "enable", "1");
        save("wf_processdefinition", "id", procDefId, "key", "expense",
            "resourceid", save("wf_resource", "data", GRAPH).getPkValue());
        // Ann (301) is current, as the handler of every task made below.
        RequestContext.get().setUserId("301");
    }

    /** A claim of Cid at "audit1" of its process, to be handled by Ann. */
    static void task(long procDefId, long taskId) {
        task(procDefId, taskId, "wf_approvalpagemobile_bac");
    }

    /** As task, with the page the task opens in on the phone. */
    static void task(long procDefId, long taskId, String mobilePage) {
        // All ids derive from taskId: instance +1, bill +2, activity instance +3. For example,
        // taskId 7000 gives 7001, 7002 and 7003. Task ids used in one run must lie at least 4
        // apart or rows collide.
        long procInstId = taskId + 1;
        long billId = taskId + 2;
        save("er_expense", "id", billId, "billno", "EX" + billId, "billstatus", "B");
        save("wf_hiprocinst", "id", procInstId, "processdefinitionid", procDefId, "businesskey",
            String.valueOf(billId), "entitynumber", "er_expense", "startuserid", 303L);
        // The execution shares the instance's id and stands active at audit1, matching the task.
        save("wf_execution", "id", procInstId, "processinstanceid", procInstId, "processdefinitionid", procDefId,
            "activityid", "audit1", "businesskey", String.valueOf(billId), "entitynumber", "er_expense", "isactive",
            true);
        // One field array feeds both the running task and its history row, so the two always
        // agree.
        Object[] task = { "id", taskId, "processinstanceid", procInstId, "processdefinitionid", procDefId,
            "executionid", procInstId, "taskdefinitionkey", "audit1", "name", new LocaleString("Manager"), "category",
            "AuditTask", "entitynumber", "er_expense", "entityname", new LocaleString("Expense"), "businesskey",
            String.valueOf(billId), "billno", "EX" + billId, "starterid", 303L, "subject",
            new LocaleString("Claim EX" + billId), "processingpage", "wf_approvalpage_bac", "processingmobilepage",
            mobilePage, "suspensionstate", "1", "isdisplay", true };
        save("wf_task", task);
        save("wf_hiactinst", "id", taskId + 3, "taskid", taskId, "processinstanceid", procInstId, "activityid",
            "audit1");
        save("wf_hitaskinst", task);
        // Ann is linked as participant in both the current and the history table.
        Object[] link = { "taskid", taskId, "processinstanceid", procInstId, "type", "participant", "userid", 301L,
            "username", new LocaleString("Ann") };
        save("wf_participant", link);
        save("wf_hiparticipant", link);
    }

    /** The variable that the submit of the task handed on to its process. */
    static Object handedOn(long taskId, String name) {
        // Looked up by the instance id that task() derives as taskId + 1. Returns null when the
        // variable was never handed on.
        DynamicObject variable = BusinessDataServiceHelper.loadSingle("wf_variable", "value", new QFilter[] {
            new QFilter("processinstanceid", "=", taskId + 1), new QFilter("name", "=", name) });
        return variable == null ? null : variable.get("value");
    }

    /** The PC approval page opened for the task, as the task centre opens it. */
    static FormView openPC(long taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_approvalpage_bac");
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("type", "toHandle");
        return (FormView) FormHost.open(parameter);
    }

    /** A mobile approval page opened for the task. */
    static FormView openMobile(String formId, long taskId) {
        return openMobile(formId, taskId, "toHandle");
    }

    /** A mobile approval page opened for the task from the list of the type ("dynnApply": bills applied for). */
    static FormView openMobile(String formId, long taskId, String type) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("type", type);
        // Passed as the string "false", not a boolean.
        parameter.setCustomParam("isPCShow", "false");
        return (FormView) FormHost.open(parameter);
    }
}
