/*
 * Runs approval processes end to end. process registers and enables two definitions: a claim on
 * er_expense with Manager, Finance and then the end, and a loan on er_loan whose amount picks the
 * start flow. Each test submits a bill with its own id, which becomes the business key. It then
 * reads the running task and its participants through task and users, and acts as a user through
 * handle and the approval pages, submitting, rejecting, terminating or withdrawing. Finally it
 * checks the tasks, the history, the messages and the jobs. The data from process is shared, and
 * the current user in RequestContext carries over from one call to the next until it is set again.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * A claim submitted runs its process: Manager (Ann must handle it), then Finance, then the end. A loan's
 * amount chooses its flow, to nodes with or without participants.
 */
class ProcessRunTest {

    /**
     * Every node in both graphs gets these three decisions. A decision chosen on the page combines
     * name, number and audit type, as in "Send back_and_reject_and_reject".
     */
    private static final String DECISIONS = "\"decisionOptions\":["
            + "{\"id\":\"d1\",\"number\":\"consent\",\"name\":\"Agree\",\"auditType\":\"approve\",\"defaultDecision\":true},"
            + "{\"id\":\"d2\",\"number\":\"reject\",\"name\":\"Send back\",\"auditType\":\"reject\"},"
            + "{\"id\":\"d3\",\"number\":\"stop\",\"name\":\"Stop\",\"auditType\":\"terminate\"}]";
    /**
     * Manager has Ann (301) as its must user and lets its handler set the next node's users.
     * Finance accepts no participant.
     */
    private static final String GRAPH = "{\"properties\":{\"process_id\":\"claim\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit1\"}},"
            + "{\"resourceId\":\"audit1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Manager\","
            + "\"participant\":{\"mustPerson\":[301]},\"allowNextPersonSettingModel\":{\"allowNextPersonWhenMatch\":true,"
            + "\"allowNextPersonSetting\":{\"allowNextPersonScene\":\"only\",\"allowNextPersonWayAssign\":\"empty\"}},"
            + DECISIONS + "},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit2\"}},"
            + "{\"resourceId\":\"audit2\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Finance\","
            + "\"participant\":{\"allowNoneParticipant\":true}," + DECISIONS + "},\"outgoing\":[{\"resourceId\":\"f3\"}]},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{\"name\":\"End\"}}]}";
    /** A loan goes by the first flow whose condition on its amount holds, else by the default one. */
    private static final String LOAN = "{\"properties\":{\"process_id\":\"loan\"},\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"outgoing\":[{\"resourceId\":\"f1\"},"
            + "{\"resourceId\":\"f2\"},{\"resourceId\":\"f3\"},{\"resourceId\":\"f4\"}]},"
            + flow("f1", "mgr", "\"defaultflow\":true") + flow("f2", "skip", "\"conditionalrule\":{\"expression\":\"model.amount < 0\"}")
            + flow("f3", "dir", "\"conditionalrule\":{\"expression\":\"model.amount > 1000\"}")
            + flow("f4", "none", "\"conditionalrule\":{\"expression\":\"model.amount == 0\"}")
            + node("mgr", "\"mustPerson\":[301]", null) + node("dir", "\"mustPerson\":[302]", null)
            + node("skip", "\"skipNodeWithoutPart\":true", "f5") + flow("f5", "wait", "")
            + node("wait", "\"allowNoneParticipant\":true", null) + node("none", "", null) + "]}";

    /**
     * Builds a SequenceFlow fragment with its properties and target; an empty props string gives
     * empty properties. Each fragment ends in a comma so the fragments can be joined one after
     * another.
     */
    private static String flow(String id, String target, String props) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{" + props
            + "},\"target\":{\"resourceId\":\"" + target + "\"}},";
    }

    /**
     * An AuditTask named after its id, with the given participant settings and DECISIONS. It has
     * an outgoing flow only when out is not null.
     */
    private static String node(String id, String participant, String out) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"" + id
            + "\",\"participant\":{" + participant + "}," + DECISIONS + "}"
            + (out == null ? "" : ",\"outgoing\":[{\"resourceId\":\"" + out + "\"}]") + "},";
    }

    @BeforeAll
    static void process() {
        // The tests read the task straight after submit returns and never wait, with this runtime
        // setting switched on.
        save("wf_confcenter", "key", "workflow.runtime.sync", "value", "true");
        save("bos_formmeta", "number", "er_expense", "name", "Expense", "modeltype", "BillFormModel");
        String[] names = { "Ann", "Bob", "Cid" };
        for (int i = 0; i < names.length; i++) {
            save("bos_user", "id", 301L + i, "name", names[i], "number", "U" + (301 + i), "enable", "1");
        }
        // Bound to er_expense on the submit operation as the newest version 1. It must be enabled
        // before a submit starts it.
        Long procDefId = (Long) save("wf_processdefinition", "key", "claim", "name", "Claim", "type", "AuditFlow",
            "entrabill", "er_expense", "operation", "submit", "version", "1", "versionstate", "newest",
            "resourceid", save("wf_resource", "data", GRAPH).getPkValue()).getPkValue();
        ServiceFactory.getService(WorkflowService.class).enableProcess(procDefId);
        save("bos_formmeta", "number", "er_loan", "name", "Loan", "modeltype", "BillFormModel");
        ServiceFactory.getService(WorkflowService.class).enableProcess((Long) save("wf_processdefinition", "key",
            "loan", "name", "Loan", "type", "AuditFlow", "entrabill", "er_loan", "operation", "submit", "version", "1",
            "versionstate", "newest", "resourceid", save("wf_resource", "data", LOAN).getPkValue()).getPkValue());
    }

    /** Cid submits a claim of hers. */
    private static String submit(long billId) {
        // Claims always have amount 0, which only the loan graph reads.
        return submit("er_expense", billId, 0);
    }

    /**
     * Saves the bill with status A and the amount, then runs submit as Cid (303), which starts the
     * enabled process. The current user stays 303 afterwards. The returned id string is the
     * business key that task searches by.
     */
    private static String submit(String entity, long billId, int amount) {
        save(entity, "id", billId, "billno", "EX" + billId, "billstatus", "A", "amount", new BigDecimal(amount));
        RequestContext.get().setUserId("303");
        OperationServiceHelper.executeOperate("submit", entity, new Object[] { billId }, OperateOption.create());
        return String.valueOf(billId);
    }

    /** The running task of the bill. */
    private static DynamicObject task(String billKey) {
        return QueryServiceHelper.queryOne("wf_task", "id,taskdefinitionkey,processinstanceid",
            new QFilter[] { new QFilter("businesskey", "=", billKey) });
    }

    /**
     * The ids of the users linked to the task in wf_participant; an empty list when nobody is
     * linked.
     */
    private static List<Long> users(DynamicObject task) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query("wf_participant", "userid",
            new QFilter[] { new QFilter("taskid", "=", task.getLong("id")) })) {
            users.add(link.getLong("userid"));
        }
        return users;
    }

    /** The user opens the task on the PC page, writes an opinion and chooses the decision (else the default). */
    private static FormView handle(String userId, DynamicObject task, String decision) {
        RequestContext.get().setUserId(userId);
        FormView view = ApprovalTasks.openPC(task.getLong("id"));
        view.getModel().setValue("msg_approval", new LocaleString("ok"));
        if (decision != null) {
            view.getModel().setValue("combo_decision", decision);
        }
        return view;
    }

    /** Ann approves the first node's task, picking Bob for the next node in the participant chooser. */
    private static void approvePickingBob(DynamicObject first) {
        // Ann at audit1, with the default decision, consent.
        FormView view = handle("301", first, null);
        view.fireClick("imageap_showchoosepage");
        // The chooser is the last form the page showed, opened from its parameter as a list.
        ListView chooser = (ListView) FormHost.open(view.getShownForms().get(view.getShownForms().size() - 1));
        // Row 1 of the users Ann, Bob and Cid is Bob (302).
        chooser.fireListRowClick(1);
        chooser.fireClick("btnok");
        // Hands the chooser's return data to the page, which carries it into the submit.
        view.fireClosedCallBack("returnPersonCallBack", chooser.getReturnData());
        view.fireClick("btnsubmit_approval");
    }

    @Test
    void theFirstNodesUserPicksTheNextOnesAndTheSecondApprovalEndsTheInstance() {
        String bill = submit(7100L);
        DynamicObject first = task(bill);
        assertEquals("audit1", first.getString("taskdefinitionkey"));
        // Ann becomes the participant as Manager's must user and gets a to-do message.
        assertEquals(List.of(301L), users(first));
        assertTrue(QueryServiceHelper.exists("wf_msg_message", new QFilter[] { new QFilter("type", "=", "todo"),
            new QFilter("taskid", "=", first.getLong("id")), new QFilter("receiverid", "=", 301L) }));

        approvePickingBob(first);
        DynamicObject second = task(bill);
        assertEquals("audit2", second.getString("taskdefinitionkey"));
        // Finance goes to Bob because Ann picked him on the Manager task.
        assertEquals(List.of(302L), users(second));
        handle("302", second, null).fireClick("btnsubmit_approval");

        // The ended instance keeps Cid as its starter, and no execution of the bill is left.
        DynamicObject instance = load("wf_hiprocinst", first.getLong("processinstanceid"));
        assertNotNull(instance.getDate("endtime"));
        assertEquals(303L, instance.getLong("starterid"));
        assertEquals(0, BusinessDataServiceHelper.load("wf_execution", "id",
            new QFilter[] { new QFilter("businesskey", "=", bill) }).length);
    }

    @Test
    void rejectingFromTheSecondNodeOffersThePassedNodeAndGivesItsTaskBackToItsHandler() {
        String bill = submit(7200L);
        DynamicObject first = task(bill);
        approvePickingBob(first);

        // Only the passed Manager node is offered to go back to, shown as node name and handler.
        FormView view = handle("302", task(bill), "Send back_and_reject_and_reject");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity_nextnode"));
        assertEquals("Manager-Ann", view.getModel().getValue("textfield_nextnode", 0));
        view.fireClick("btnsubmit_approval");

        DynamicObject again = task(bill);
        assertEquals("audit1", again.getString("taskdefinitionkey"));
        assertEquals(List.of(301L), users(again));
    }

    @Test
    void rejectingOnTheFloatPageWithoutAChosenNodeGoesBackToTheFirstNodeOffered() {
        String bill = submit(7250L);
        approvePickingBob(task(bill));
        RequestContext.get().setUserId("302");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_approvalpage_float");
        parameter.setCustomParam("taskId", task(bill).getLong("id"));
        parameter.setCustomParam("type", "toHandle");
        FormView view = (FormView) FormHost.open(parameter);
        view.getModel().setValue("msg_approval", new LocaleString("no receipt"));
        // Rejecting from the toolbar without a chosen node shows no notice and returns the task to
        // audit1 and Ann.
        view.fireItemClick("approvaldecisiontoolbar", "reject");

        assertTrue(view.getNotices().isEmpty());
        DynamicObject again = task(bill);
        assertEquals("audit1", again.getString("taskdefinitionkey"));
        assertEquals(List.of(301L), users(again));
    }

    @Test
    void theTerminateDecisionEndsTheInstance() {
        String bill = submit(7300L);
        DynamicObject first = task(bill);
        // The Stop decision has the audit type terminate, so the instance ends with no running
        // task left.
        handle("301", first, "Stop_and_stop_and_terminate").fireClick("btnsubmit_approval");

        assertNotNull(load("wf_hiprocinst", first.getLong("processinstanceid")).getDate("endtime"));
        assertEquals(null, task(bill));
    }

    @Test
    void withdrawingOnThePhoneGivesTheTaskBack() {
        String bill = submit(7400L);
        DynamicObject first = task(bill);
        handle("301", first, null).fireClick("btnsubmit_approval");
        DynamicObject second = task(bill);

        // Ann's handled task, opened as "handled" on the phone, can be withdrawn once Yes is
        // confirmed.
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", first.getLong("id"), "handled");
        view.fireClick("btnwithdraw");
        view.fireConfirmCallBack("btnwithdraw", MessageBoxResult.Yes);

        // Withdrawing removes Finance's task and creates a new audit1 task for Ann.
        assertEquals(null, load("wf_task", second.getLong("id")));
        DynamicObject back = task(bill);
        assertEquals("audit1", back.getString("taskdefinitionkey"));
        assertEquals(List.of(301L), users(back));
    }

    @Test
    void aLoansAmountTakesTheFlowWhoseConditionHoldsElseTheDefaultOne() {
        // 5000 meets f3 (amount > 1000) and goes to dir. 100 meets none of the conditions, so it
        // takes the default flow f1 to mgr.
        assertEquals("dir", task(submit("er_loan", 7500L, 5000)).getString("taskdefinitionkey"));
        assertEquals("mgr", task(submit("er_loan", 7501L, 100)).getString("taskdefinitionkey"));
    }

    @Test
    void aNodeWithNobodyIsSkippedWaitsWithNobodyOrFailsAsItsSettingsSay() {
        // With -1, f2 leads to skip. skip has nobody and skipNodeWithoutPart, so it is recorded as
        // skipped and the process moves on to wait, which accepts no participant.
        DynamicObject waiting = task(submit("er_loan", 7600L, -1));
        assertEquals("wait", waiting.getString("taskdefinitionkey"));
        assertEquals(List.of(), users(waiting));
        assertTrue(QueryServiceHelper.exists("wf_hiactinst", new QFilter[] { new QFilter("activityid", "=", "skip"),
            new QFilter("executiontype", "=", "skip"), new QFilter("businesskey", "=", "7600") }));

        // With 0, f4 leads to none, which has neither setting. The job records an error naming the
        // node, and no task is created.
        String failed = submit("er_loan", 7601L, 0);
        assertTrue(QueryServiceHelper.queryOne("wf_job", "exceptionmessage", new QFilter[] {
            new QFilter("businesskey", "=", failed) }).getString("exceptionmessage").contains("[none] has no participant"));
        assertEquals(null, task(failed));
    }
}
