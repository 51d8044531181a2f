/*
 * Tests the process-instance monitor list over wf_execution. Each test seeds rows with Rows.save
 * and opens the list through FormHost as user 41. It then selects rows by primary key, fires
 * toolbar clicks and confirm or closed callbacks, and checks the stored suspension state, the
 * deleted tasks, the shown forms and the notices. Rights come from grant(), which adds one
 * permission item for user 41 at a time. Each test works on its own block of instance ids, so the
 * ids id, id+1 and id+2 written by process() never meet between tests.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WorkflowProcessInstancePluginTest {

    /**
     * The bizapp value that every grant writes into perm_userpermission.
     */
    private static final String WF_APP = "a479ec06000000ac";

    @BeforeAll
    static void host() {
        // Users 41 and 42 are saved once for the whole class; permissions and org administration
        // are keyed to these ids.
        save("bos_user", "id", 41L, "name", "Ann", "number", "U41", "enable", "1");
        save("bos_user", "id", 42L, "name", "Bob", "number", "U42", "enable", "1");
    }

    @BeforeEach
    void ann() {
        // The admin-org test switches to user 42, so each test first goes back to user 41, the
        // user that grant() gives rights to.
        RequestContext.get().setUserId("41");
    }

    /** A running process of a loan bill, in the org, waiting on its task at node audit1. */
    private static void process(long id, String processType, long orgId) {
        // The root execution carries the bill data (entity er_loan, bill number "LN"+id, org) and
        // the suspensionstate that state() reads: "1" as saved here, "2" once suspended.
        save("wf_execution", "id", id, "processinstanceid", id, "businesskey", String.valueOf(id), "scope", "1",
            "processtype", processType, "entitynumber", "er_loan", "billno", "LN" + id, "orgid", orgId,
            "suspensionstate", "1", "isactive", false, "isscope", true);
        // The child execution sits at node audit1 and points to task id+2; for instance 740 this
        // is execution 741, whose activityid the skip test reads.
        save("wf_execution", "id", id + 1, "processinstanceid", id, "parentid", id, "businesskey", String.valueOf(id),
            "suspensionstate", "1", "isactive", true, "activityid", "audit1", "currenttaskid", id + 2);
        // The task id is id+2, so process(750) gives task 752, which the terminate test expects to
        // be gone.
        save("wf_task", "id", id + 2, "executionid", id + 1, "processinstanceid", id, "isdisplay", true);
        save("wf_hitaskinst", "id", id + 2, "executionid", id + 1, "processinstanceid", id);
    }

    private static ListView open(String state) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("wf_execution");
        // A null state gives no state filter; open("2") asks only for instances in state "2".
        parameter.setCustomParam("state", state);
        return (ListView) FormHost.open(parameter);
    }

    /** The list with the rows of the instances selected. */
    private static ListView select(long... procInstIds) {
        // Every row is compared with every wanted id, and the last matching row index is kept. An
        // id that matches no row leaves its slot at the int default of 0.
        ListView list = open(null);
        int[] indexes = new int[procInstIds.length];
        for (int i = 0; i < procInstIds.length; i++) {
            for (int r = 0; r < list.getRows().size(); r++) {
                if (Long.valueOf(procInstIds[i]).equals(list.getRows().get(r).getPkValue())) {
                    indexes[i] = r;
                }
            }
        }
        list.selectRows(indexes);
        return list;
    }

    private static void grant(String permItem) {
        // Each call adds one permission row for user 41 on wf_execution; earlier grants stay, so
        // rights pile up within a test.
        save("perm_userpermission", "user", 41L, "bizapp", WF_APP, "entity", "wf_execution", "permitem", permItem);
    }

    private static String state(long executionId) {
        return load("wf_execution", executionId).getString("suspensionstate");
    }

    private static Notice last(ListView list) {
        // The newest notice; this throws if the list has shown none.
        return list.getNotices().get(list.getNotices().size() - 1);
    }

    @Test
    void theListShowsTheAuditFlowsOfTheOrgsItsAdministratorManagesInTheStateAsked() {
        // Three instances: only 700 is both an AuditFlow and in org 91, the org that user 42
        // administers below.
        process(700L, "AuditFlow", 91L);
        process(710L, "BizFlow", 91L);
        process(720L, "AuditFlow", 92L);
        save("wf_adminorg", "user", 42L, "org", 91L);
        RequestContext.get().setUserId("42");

        // With no state asked, user 42 sees just instance 700: 710 is a BizFlow and 720 belongs to
        // org 92.
        ListView list = open(null);
        assertEquals(1, list.getRows().size());
        assertEquals(700L, list.getRows().get(0).getPkValue());
        assertEquals(Boolean.FALSE, list.getControlProperty("exit", "visible"));
        // No instance is in state "2", so the suspended view is empty.
        assertEquals(0, open("2").getRows().size());
    }

    @Test
    void suspendAndActivateTheSelectedInstanceWithTheirRights() {
        process(730L, "AuditFlow", 1L);
        ListView list = select(730L);

        // Without the right, the confirmation leaves the state at "1" and only adds a notice that
        // contains the suspend wording.
        list.fireItemClick("toolbarap", "suspend");
        list.fireConfirmCallBack("suspend", MessageBoxResult.Yes);
        assertEquals("1", state(730L));
        assertTrue(last(list).getMessage().contains("挂起"));
        // After this grant, repeating the same confirm callback suspends the instance; no new
        // click is needed.
        grant("0YS1GTBP53D6");
        list.fireConfirmCallBack("suspend", MessageBoxResult.Yes);
        assertEquals("2", state(730L));

        // Without the second grant, revoking does nothing; with it, the instance goes back to "1".
        list.fireItemClick("toolbarap", "barrevokesuspend");
        assertEquals("2", state(730L));
        grant("/8M3MNJNJZE5");
        list.fireItemClick("toolbarap", "barrevokesuspend");
        assertEquals("1", state(730L));
    }

    @Test
    void aSuspendedInstanceJumpsToThePickedNodeOnceTheUserAgreesToActivateIt() {
        process(740L, "AuditFlow", 1L);
        // The instance is suspended before it is selected, so skipping starts from state "2".
        DynamicObject root = load("wf_execution", 740L);
        root.set("suspensionstate", "2");
        SaveServiceHelper.save(new DynamicObject[] { root });
        ListView list = select(740L);

        list.fireItemClick("toolbarap", "skip");
        assertEquals("wf_skipnode", list.getShownForms().get(0).getFormId());
        // The picked target node audit2, the source node audit1 and a per-locale reason, as the
        // skip form returns them.
        Map<String, Object> picked = new HashMap<>();
        picked.put("id", "audit2");
        picked.put("srcId", "audit1");
        Map<String, String> reason = new HashMap<>();
        reason.put("zh_CN", "stuck");
        picked.put("reason", reason);
        list.fireClosedCallBack("wf_skipnode", picked);
        // Closing the picker does not move the execution yet; it first asks, under the callback id
        // jumpSuspend, whether to activate.
        assertEquals("audit1", load("wf_execution", 741L).getString("activityid"));
        assertEquals("jumpSuspend", last(list).getCallBack().getCallBackId());

        // Agreeing activates the instance ("1"), moves execution 741 to audit2, removes task 742
        // and gives one success notice.
        list.fireConfirmCallBack("jumpSuspend", MessageBoxResult.Yes);
        assertEquals("1", state(740L));
        assertEquals("audit2", load("wf_execution", 741L).getString("activityid"));
        assertNull(load("wf_task", 742L));
        assertEquals(1, list.getNoticeTexts(Notice.SUCCESS).size());
    }

    @Test
    void forceTerminatingAbandonsOneInstanceAtOnceAndSeveralByAJob() throws Exception {
        process(750L, "AuditFlow", 1L);
        process(760L, "AuditFlow", 1L);
        process(770L, "AuditFlow", 1L);
        ListView one = select(750L);
        // With no right, the click opens nothing.
        one.fireItemClick("toolbarap", "feiqi");
        assertTrue(one.getShownForms().isEmpty());
        grant("/8M3RG6213GO");

        // With one instance selected, the confirmation terminates it at once and writes an
        // operation log for it.
        one.fireItemClick("toolbarap", "feiqi");
        one.fireConfirmCallBack("feiqi", MessageBoxResult.Yes);
        assertNull(load("wf_task", 752L));
        assertTrue(operationLogged(750L));

        // With two instances selected, both tasks are gone after the confirmation, and the last
        // message reports success ("强制终止成功。").
        ListView several = select(760L, 770L);
        several.fireItemClick("toolbarap", "feiqi");
        several.fireConfirmCallBack("feiqi", MessageBoxResult.Yes);
        assertNull(load("wf_task", 762L));
        assertNull(load("wf_task", 772L));
        assertEquals("强制终止成功。", last(several).getMessage());
        // Clicking the job notice adds one success text for each of the two instances.
        JobForm.clickNotice();
        assertEquals(List.of("强制终止成功。", "强制终止成功。"), several.getNoticeTexts(Notice.SUCCESS));
    }

    private static boolean operationLogged(long procInstId) {
        // True when at least one wf_operationlog row names the instance.
        return QueryServiceHelper.exists("wf_operationlog", new QFilter[] { new QFilter("procinstid", "=", procInstId) });
    }

    @Test
    void transferAndTheLogsOfTheParticipantsAndConditionsOpenForOneInstance() {
        process(780L, "AuditFlow", 1L);
        process(790L, "AuditFlow", 1L);
        // A parse log that matches instance 780 only by entity and bill number; its content should
        // reach the address log form.
        save("wf_runtimeparselog", "entitynumber", "er_loan", "billno", "LN780", "content", "found Ann");
        ListView list = select(780L);

        // The transfer button opens nothing until its right is granted.
        list.fireItemClick("toolbarap", "transfer");
        assertTrue(list.getShownForms().isEmpty());
        grant("/AGOO46A0IE8");
        list.fireItemClick("toolbarap", "transfer");
        FormShowParameter transfer = list.getShownForms().get(0);
        assertEquals("wf_transfertask", transfer.getFormId());
        // The instance id is passed as a Long custom parameter.
        assertEquals(Long.valueOf(780L), transfer.getCustomParam("processInstanceId"));
        // The text returned when the transfer form closes becomes the list's message.
        list.fireClosedCallBack("wf_transfertask", "transferred");
        assertEquals("transferred", last(list).getMessage());

        list.fireItemClick("toolbarap", "addressprocedure");
        // Shown forms pile up within the list, so the log forms are at indexes 1 and 2.
        FormShowParameter address = list.getShownForms().get(1);
        assertEquals("wf_log_addressprocedure", address.getFormId());
        assertEquals("LN780", address.getCustomParam("billno"));
        assertTrue(((String) address.getCustomParam("vo")).contains("found Ann"));
        list.fireItemClick("toolbarap", "condparseprocedure");
        assertEquals("LN780", list.getShownForms().get(2).getCustomParam("billnoorbusinesskey"));

        // With two rows selected, each log button shows a tip instead of a form, giving two tips.
        ListView two = select(780L, 790L);
        two.fireItemClick("toolbarap", "condparseprocedure");
        two.fireItemClick("toolbarap", "participantparselog");
        assertTrue(two.getShownForms().isEmpty());
        assertEquals(2, two.getNoticeTexts(Notice.TIP).size());
    }

    @Test
    void aRowClickEnablesTheButtonsOfTheRowsAndShowBillOpensTheMonitoredBill() {
        process(800L, "AuditFlow", 1L);
        ListView list = select(800L);
        // A row click sets the button states from the row: for a running instance, skip and
        // suspend are enabled and abandonbill is not.
        list.fireListRowClick(list.getFocusRow());
        assertEquals(Boolean.TRUE, list.getControlProperty("skip", "enable"));
        assertEquals(Boolean.FALSE, list.getControlProperty("abandonbill", "enable"));
        assertEquals(Boolean.TRUE, list.getControlProperty("suspend", "enable"));

        // Opening the bill needs its own grant; then wf_openbills gets the entity as formId and
        // the business key "800" as pkId.
        list.fireItemClick("toolbarap", "btnbill");
        assertTrue(list.getShownForms().isEmpty());
        grant("47150e89000000ac");
        list.fireItemClick("toolbarap", "btnbill");
        FormShowParameter bill = list.getShownForms().get(0);
        assertEquals("wf_openbills", bill.getFormId());
        assertEquals("er_loan", bill.getCustomParam("formId"));
        assertEquals("800", bill.getCustomParam("pkId"));
    }
}
