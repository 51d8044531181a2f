/*
 * Exercises the wf_openbills monitor form, which embeds a process's bill in a panel for viewing
 * and offers toolbar actions on the process: suspend, reactivate, jump to another node, operation
 * log and flowchart. process(id) seeds one running instance with fixed ids: id is the bill, the
 * history instance and the root execution; id + 1 is the active child execution at audit1; id + 2
 * is its task and task history. A process variable gives the application number. open() passes the
 * same id as the process instance, the bill's pkId and the list row, with wf_execution as the
 * row's entity. The parent form decides whether the toolbar shows, and the process type decides
 * which actions are enabled. Permission rows granted partway through a test turn a refused action
 * into a working one.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.minute;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class WorkflowOpenBillsTest {

    /**
     * Application id under which the permission rows are stored, used as given.
     */
    private static final String WF_APP = "a479ec06000000ac";

    @BeforeAll
    static void host() {
        save("bos_user", "id", 31L, "name", "Ann", "number", "U31", "enable", "1");
        // All tests run as user 31, the user who holds the rows granted below.
        RequestContext.get().setUserId("31");
        save("bos_formmeta", "number", "er_loan", "modeltype", "BillFormModel");
    }

    /** A running approval process of a loan bill, waiting on its task at node audit1. */
    private static void process(long id, String processType) {
        save("er_loan", "id", id, "billno", "LN" + id);
        // The history instance carries the process type, which the tests vary between AuditFlow
        // and BizFlow.
        save("wf_hiprocinst", "id", id, "businesskey", String.valueOf(id), "processtype", processType,
            "createdate", minute(1));
        // Root execution: a scope and inactive. Both executions start with suspensionstate "1";
        // suspending sets it to "2".
        save("wf_execution", "id", id, "processinstanceid", id, "businesskey", String.valueOf(id), "suspensionstate",
            "1", "isactive", false, "isscope", true, "processtype", processType);
        // The active child sits at node audit1, with its current task set to id + 2.
        save("wf_execution", "id", id + 1, "processinstanceid", id, "parentid", id, "businesskey", String.valueOf(id),
            "suspensionstate", "1", "isactive", true, "activityid", "audit1", "currenttaskid", id + 2);
        save("wf_task", "id", id + 2, "executionid", id + 1, "processinstanceid", id, "isdisplay", true);
        save("wf_hitaskinst", "id", id + 2, "executionid", id + 1, "processinstanceid", id);
        // The appnumber variable "er" is what the bill receives as checkRightAppId.
        save("wf_variable", "processinstanceid", id, "executionid", id, "name", "appnumber", "value", "er");
    }

    private static FormView open(long procInstId, String parentFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_openbills");
        parameter.setParentFormId(parentFormId);
        parameter.setCustomParam("formId", "er_loan");
        parameter.setCustomParam("pkId", procInstId);
        parameter.setCustomParam("procInstId", String.valueOf(procInstId));
        // Names the entity of the list row that opened the monitor; rowId is that row's id.
        parameter.setCustomParam("BillFormId", "wf_execution");
        parameter.setCustomParam("rowId", procInstId);
        return (FormView) FormHost.open(parameter);
    }

    private static void grant(String entity, String permItem) {
        save("perm_userpermission", "user", 31L, "bizapp", WF_APP, "entity", entity, "permitem", permItem);
    }

    /**
     * Reads the suspension state straight from storage, so the checks see what the actions wrote.
     */
    private static String state(long executionId) {
        return load("wf_execution", executionId).getString("suspensionstate");
    }

    @Test
    void theBillOpensInThePanelForViewingWithTheMonitorsToolbar() {
        process(600L, "AuditFlow");
        FormView view = open(600L, "wf_apphome_new");

        // The first shown form is always the embedded bill, so forms the actions open start at
        // index 1.
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("er_loan", bill.getFormId());
        assertEquals(600L, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals(BillOperationStatus.VIEW, bill.getBillStatus());
        assertEquals("billspanel", bill.getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, bill.getOpenStyle().getShowType());
        assertEquals("er", bill.getCustomParam("checkRightAppId"));
        assertEquals(Boolean.TRUE, bill.getCustomParam("VIEWBILL"));
        assertEquals(Boolean.FALSE, bill.getCustomParam("fromMsgCenter"));
        assertTrue(bill.getCustPlugins().contains("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn"));
        assertTrue(view.getSentFormActions().contains(view.getPageId()));
        // From wf_apphome_new the toolbar's visibility is never set, which is why it reads null;
        // another parent sets it to FALSE.
        assertNull(view.getControlProperty("baritemap1", "visible"));
        // A running instance can be suspended but not reactivated.
        assertEquals(Boolean.TRUE, view.getControlProperty("suspend", "enable"));
        assertEquals(Boolean.FALSE, view.getControlProperty("barrevokesuspend", "enable"));
    }

    @Test
    void openedFromElsewhereTheToolbarIsHiddenAndABusinessFlowCannotBeSuspended() {
        process(610L, "BizFlow");
        FormView view = open(610L, "wf_msg_center");

        assertEquals(Boolean.FALSE, view.getControlProperty("baritemap1", "visible"));
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        // From another parent, the bill also gets the instance id as a Long, onlyView, and a close
        // callback that closes the monitor.
        assertEquals(Long.valueOf(610L), bill.getCustomParam("processInstanceId"));
        assertEquals(Boolean.TRUE, bill.getCustomParam("onlyView"));
        assertEquals("istoapplyorapplyed", bill.getCloseCallBack().getActionId());
        // A BizFlow instance cannot be suspended or jumped.
        assertEquals(Boolean.FALSE, view.getControlProperty("suspend", "enable"));
        assertEquals(Boolean.FALSE, view.getControlProperty("skip", "enable"));

        view.fireClosedCallBack("istoapplyorapplyed", null);
        assertTrue(view.isClosed());
    }

    @Test
    void suspendAfterConfirmingThenReactivateWithTheRight() {
        process(620L, "AuditFlow");
        FormView view = open(620L, "wf_apphome_new");

        view.fireItemClick("baritemap1", "suspend");
        // Suspend first asks for confirmation, and nothing changes until Yes.
        assertEquals("suspend", view.getNotices().get(0).getCallBack().getCallBackId());
        assertEquals("1", state(621L));
        view.fireConfirmCallBack("suspend", MessageBoxResult.Yes);
        assertEquals("2", state(620L));
        // Yes suspends both the root and the child execution, which enables reactivation.
        assertEquals("2", state(621L));
        assertEquals(Boolean.TRUE, view.getControlProperty("barrevokesuspend", "enable"));

        view.fireItemClick("baritemap1", "barrevokesuspend");
        // Without the right, reactivation changes nothing and shows one tip.
        assertEquals("2", state(621L));
        assertEquals(1, view.getNoticeTexts(Notice.TIP).size());

        grant("wf_execution", "/8M3MNJNJZE5");
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_list");
        listParameter.setBillFormId("wf_execution");
        listParameter.setPageId("monitor-620");
        // A list view is initialized under page id "monitor-620", and the form is pointed at it
        // through listView, so the success notice lands on the list.
        ListView list = new ListView();
        list.initialize(listParameter, null);
        list.initList("wf_execution", new ArrayList<>());
        view.getFormShowParameter().setCustomParam("listView", "monitor-620");
        view.fireItemClick("baritemap1", "barrevokesuspend");
        // With the right granted, reactivation returns the child to "1" and closes the monitor.
        assertEquals("1", state(621L));
        assertEquals(1, list.getNoticeTexts(Notice.SUCCESS).size());
        assertTrue(view.isClosed());
    }

    @Test
    void skipJumpsToTheNodePicked() {
        process(630L, "AuditFlow");
        FormView view = open(630L, "wf_apphome_new");

        view.fireItemClick("baritemap1", "skip");
        FormShowParameter picker = view.getShownForms().get(1);
        assertEquals("wf_skipnode", picker.getFormId());
        // The node picker gets the instance id as a Long.
        assertEquals(Long.valueOf(630L), picker.getCustomParam("procInstId"));

        Map<String, String> picked = new HashMap<>();
        picked.put("id", "audit2");
        picked.put("srcId", "audit1");
        // The picker returns the target node as id and the current node as srcId.
        view.fireClosedCallBack("wf_skipnode", picked);

        // The jump moves child execution 631 to audit2, deletes task 632, marks its history with
        // delete reason "jump", and queues a job for the execution.
        assertEquals("audit2", load("wf_execution", 631L).getString("activityid"));
        assertNull(load("wf_task", 632L));
        assertEquals("jump", load("wf_hitaskinst", 632L).getString("deletereason"));
        assertTrue(QueryServiceHelper.exists("wf_job", new QFilter[] { new QFilter("executionid", "=", 631L) }));
        assertEquals(1, view.getNoticeTexts(Notice.SUCCESS).size());
        assertTrue(view.isClosed());
    }

    @Test
    void aSuspendedProcessJumpsOnlyOnceTheUserAgreesToActivateIt() {
        process(640L, "AuditFlow");
        FormView view = open(640L, "wf_apphome_new");
        // The root is suspended only after the form opened, so the toolbar still allows the jump.
        save("wf_execution", "id", 640L, "processinstanceid", 640L, "suspensionstate", "2", "isactive", false,
            "isscope", true);
        Map<String, String> picked = new HashMap<>();
        picked.put("id", "audit2");
        picked.put("srcId", "audit1");

        view.fireItemClick("baritemap1", "skip");
        view.fireClosedCallBack("wf_skipnode", picked);
        // With the process suspended, the jump waits: the child is still at audit1, and the last
        // notice asks under jumpSuspend, naming instance 640.
        assertEquals("audit1", load("wf_execution", 641L).getString("activityid"));
        Notice confirm = view.getNotices().get(view.getNotices().size() - 1);
        assertEquals("jumpSuspend", confirm.getCallBack().getCallBackId());
        assertTrue(confirm.getMessage().contains("640"));

        view.fireConfirmCallBack("jumpSuspend", MessageBoxResult.Yes);
        // Yes activates the root first and then performs the jump.
        assertEquals("1", state(640L));
        assertEquals("audit2", load("wf_execution", 641L).getString("activityid"));
    }

    @Test
    void theOperationLogAndTheFlowchartNeedTheRightToView() {
        process(650L, "AuditFlow");
        FormView view = open(650L, "wf_apphome_new");

        view.fireItemClick("baritemap1", "operationlog");
        view.fireItemClick("baritemap1", "barviewchart");
        // Without the right, each action shows a tip and opens nothing, so only the bill is shown.
        assertEquals(2, view.getNoticeTexts(Notice.TIP).size());
        assertEquals(1, view.getShownForms().size());

        grant("wf_execution", "47150e89000000ac");
        view.fireItemClick("baritemap1", "operationlog");
        ListShowParameter log = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("wf_operationlog", log.getBillFormId());
        assertEquals(ShowType.NonModal, log.getOpenStyle().getShowType());
        DynamicObject logRow = BusinessDataServiceHelper.newDynamicObject("wf_operationlog");
        logRow.set("procinstid", 650L);
        // The log list is non-modal and filtered to this instance, shown by testing the filter on
        // a new log row with procinstid 650.
        assertTrue(log.getListFilterParameter().getFilter().test(logRow));

        view.fireItemClick("baritemap1", "barviewchart");
        FormShowParameter chart = view.getShownForms().get(2);
        assertEquals("wf_viewflowchart", chart.getFormId());
        assertEquals("650", chart.getCustomParam("procInstId"));

        // Giving the history instance an end time marks it as finished, so the log then opens the
        // history list wf_hioperationlog.
        save("wf_hiprocinst", "id", 650L, "businesskey", "650", "endtime", minute(5));
        view.fireItemClick("baritemap1", "operationlog");
        assertEquals("wf_hioperationlog", ((ListShowParameter) view.getShownForms().get(3)).getBillFormId());
    }

    @Test
    void aDeadLetterJobsRowLeadsToItsProcessThroughTheWorkflowDatabase() {
        process(660L, "AuditFlow");
        // A dead-letter job, id 669, of child execution 661 in instance 660. The row id is the
        // job's id, and the monitor resolves the process from it.
        save("wf_deadletterjob", "id", 669L, "executionid", 661L, "processinstanceid", 660L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_openbills");
        parameter.setParentFormId("wf_apphome_new");
        parameter.setCustomParam("formId", "er_loan");
        parameter.setCustomParam("pkId", "660");
        parameter.setCustomParam("BillFormId", "wf_deadletterjob");
        parameter.setCustomParam("rowId", 669L);
        FormView view = (FormView) FormHost.open(parameter);

        // The pkId passed as the string "660" reaches the bill unchanged.
        assertEquals("660", ((BillShowParameter) view.getShownForms().get(0)).getPkId());
        assertEquals(Boolean.TRUE, view.getControlProperty("suspend", "enable"));
        view.fireItemClick("baritemap1", "suspend");
        view.fireConfirmCallBack("suspend", MessageBoxResult.Yes);
        // Suspending acts on the execution the dead-letter job points to.
        assertEquals("2", state(661L));
    }
}
