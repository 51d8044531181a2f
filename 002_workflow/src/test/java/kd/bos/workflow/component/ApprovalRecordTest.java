/*
 * Tests the approval record control of a bill form opened through FormHost. Users, process
 * instances and comments are stored as rows first. The tests then read the client actions the
 * control sends under SHOW_APPROVALRECORD and the forms it shows. Each test uses its own bill and
 * process ids (500/5000, 510/5100, 520/5200), so the rows of one test never match the keys another
 * test looks up.
 */
package kd.bos.workflow.component;

import static kd.bos.workflow.Rows.minute;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

class ApprovalRecordTest {

    /**
     * Runs once before all tests, so both users exist for every bill.
     */
    @BeforeAll
    static void users() {
        // Only Ann has a useropenid, which showPersonInfo later sends as openId.
        save("bos_user", "id", 21L, "name", "Ann", "number", "U21", "enable", "1", "useropenid", "open-ann");
        save("bos_user", "id", 22L, "name", "Bob", "number", "U22", "enable", "1");
    }

    /** A bill whose process has a comment and a sub-process. */
    private static void bill(long billId, long procInstId) {
        // The process instance's businesskey is the bill id as a string, which is how the control
        // finds it. For bill 520 the ids are process 5200 and its task 5201, then sub-process 5205
        // under 5200 with task 5206. The minute(1..4) times keep the rows in creation order.
        save("er_expense", "id", billId, "billno", "EX" + billId);
        save("wf_hiprocinst", "id", procInstId, "businesskey", String.valueOf(billId), "entitynumber", "er_expense",
            "createdate", minute(1));
        save("wf_hicomment", "processinstanceid", procInstId, "activityid", "audit1", "activityname", "Manager",
            "taskid", procInstId + 1, "userid", 21L, "result", "Approve", "message", "fine", "time", minute(2));
        save("wf_hiprocinst", "id", procInstId + 5, "businesskey", "SUB" + billId, "superprocessinstanceid",
            procInstId, "createdate", minute(3));
        save("wf_hicomment", "processinstanceid", procInstId + 5, "activityid", "sub1", "activityname", "Review",
            "taskid", procInstId + 6, "userid", 22L, "result", "Approve", "time", minute(4));
    }

    /**
     * A null pkId opens a new, unsaved bill. The custom params reach the control, for example
     * HIDEAPPROVALRECORD.
     */
    private static FormView openBill(Object pkId, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_expense");
        parameter.setPkId(pkId);
        parameter.setCustomParams(params);
        return (FormView) FormHost.open(parameter);
    }

    /**
     * Takes the last action because the control may send several, as showChildProcessInfo does.
     * Element 1 of each action array is its payload map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastRecordAction(FormView view) {
        List<Object[]> actions = view.getClientActions().getActions(ApprovalRecord.SHOW_APPROVALRECORD);
        return (Map<String, Object>) actions.get(actions.size() - 1)[1];
    }

    /**
     * Assumes at least one group with at least one item; otherwise get(0) throws.
     */
    @SuppressWarnings("unchecked")
    private static IApprovalRecordItem firstItem(Map<String, Object> action) {
        List<IApprovalRecordGroup> groups = (List<IApprovalRecordGroup>) action.get(ApprovalRecord.APPROVALRECORDITEMS);
        return groups.get(0).getChildren().get(0);
    }

    @Test
    void aBillWithAKeySendsTheRecordsOfItsProcess() {
        bill(500L, 5000L);
        FormView view = openBill(500L, new HashMap<>());

        Map<String, Object> action = lastRecordAction(view);
        assertEquals("approvalrecordap", action.get("key"));
        assertEquals(view.getPageId(), action.get(ApprovalRecord.PAGEID));
        // ISPC is sent as the string "true", not as a Boolean.
        assertEquals("true", action.get(ApprovalRecord.ISPC));
        IApprovalRecordItem item = firstItem(action);
        assertEquals("Ann", item.getAssignee());
        assertEquals("Approve", item.getResult());
        assertEquals("fine", item.getMessage());
        // "500" is String.valueOf of the bill id that bill() stored as businesskey.
        assertEquals("500", ((ApprovalRecord) view.getControl("approvalrecordap")).getBusinessKey());
    }

    @Test
    void aNewBillOrAHiddenRecordSendsNoRecords() {
        FormView newBill = openBill(null, new HashMap<>());
        assertTrue(((List<?>) lastRecordAction(newBill).get(ApprovalRecord.APPROVALRECORDITEMS)).isEmpty());

        bill(510L, 5100L);
        Map<String, Object> params = new HashMap<>();
        params.put(ApprovalRecord.HIDEAPPROVALRECORD, "true");
        FormView hidden = openBill(510L, params);
        assertTrue(hidden.getClientActions().getActions(ApprovalRecord.SHOW_APPROVALRECORD).isEmpty());
    }

    @Test
    void theDrillDownsOpenTheirForms() {
        bill(520L, 5200L);
        FormView view = openBill(520L, new HashMap<>());
        ApprovalRecord record = view.getControl("approvalrecordap");

        // 5201 is procInstId + 1, the task of the main comment.
        record.showTransferRecord("5201", "21", false);
        FormShowParameter transfer = view.getShownForms().get(0);
        assertEquals("wf_viewtransferrecord", transfer.getFormId());
        assertEquals("5201", transfer.getCustomParam("taskId"));

        record.showApprovalsPage(null, "countersign", "all", "all", false);
        assertEquals("wf_approverinfos", view.getShownForms().get(1).getFormId());

        Map<String, Object> params = new HashMap<>();
        params.put(ApprovalRecord.ISPC, "true");
        // 5205 is the sub-process, so the action names 5200 as its parent and lists Bob, who
        // commented only in the sub-process.
        record.showChildProcessInfo(params, "5205");
        Map<String, Object> child = lastRecordAction(view);
        assertEquals("5200", child.get("superProcInstId"));
        assertEquals("Bob", firstItem(child).getAssignee());

        // With no workflow.yunzhijiaEnable setting stored, showPersonInfo sends no callYZJApi
        // action. It sends one only after the setting is saved as "true".
        record.showPersonInfo("21");
        assertTrue(view.getClientActions().getActions("callYZJApi").isEmpty());
        save("wf_confcenter", "key", "workflow.yunzhijiaEnable", "value", "true");
        record.showPersonInfo("21");
        Object[] call = view.getClientActions().getActions("callYZJApi").get(0);
        // The payload is an Object[] whose first element is a map, and that map's "args" holds the
        // openId.
        assertEquals("open-ann", ((Map<?, ?>) ((Map<?, ?>) ((Object[]) call[1])[0]).get("args")).get("openId"));
    }
}
