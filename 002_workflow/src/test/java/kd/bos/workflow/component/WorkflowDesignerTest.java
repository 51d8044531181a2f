/*
 * Tests for the flowchart designer control on the wf_viewflowchart page. One-time seeding creates
 * a user, a stored graph, a parent process instance 700 with two stays at node audit1, a called
 * instance 710, comments and a check point. Each test opens a fresh page through open(), then
 * drives the WorkflowDesigner found by designer(). It checks what the control sent to the client,
 * which lastCall reads back, along with notices, shown forms and the callbacks recorded by the
 * page plugin. Some tests save extra rows of their own on top of the shared seed.
 */
package kd.bos.workflow.component;

import static kd.bos.workflow.Rows.minute;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;

class WorkflowDesignerTest {

    /**
     * The graph links start through flow f1 to audit1, so audit1 is childShapes index 2. audit1
     * carries the check point title read by the approval-record test and the summary number fl1
     * used by the float-layer test.
     */
    private static final String GRAPH = "{\"properties\":{\"process_id\":\"P1\"},\"childShapes\":["
        + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
        + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit1\"}},"
        + "{\"resourceId\":\"audit1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Audit\","
        + "\"auditPointModel\":{\"auditPointTitle\":{\"zh_CN\":\"要点\"}},\"floatLayerBillSummary\":\"fl1\"}}]}";

    /**
     * Runs once before all tests, so every test sees these rows.
     */
    @BeforeAll
    static void host() {
        save("bos_user", "id", 51L, "name", new LocaleString("Ann"), "number", "U51", "enable", "1");
        // The request user is 51, the same id all seeded comments are written under, so the
        // user-dependent views below find this user's records.
        RequestContext.get().setUserId("51");
        // Resource 701 holds GRAPH and definition 702 points at it, so both instances 700 and 710
        // resolve to the same graph.
        save("wf_resource", "id", 701L, "data", GRAPH);
        save("wf_processdefinition", "id", 702L, "resourceid", 701L);
        // Business key 900 on er_bill is the bill that the float-layer test later creates.
        save("wf_hiprocinst", "id", 700L, "processdefinitionid", 702L, "businesskey", "900", "entitynumber", "er_bill");
        // Instance 710 names 700 as its super instance and has no business key of its own.
        save("wf_hiprocinst", "id", 710L, "processdefinitionid", 702L, "superprocessinstanceid", 700L);
        // two stays at the approval node: an earlier one and the latest
        save("wf_hiactinst", "processinstanceid", 700L, "activityid", "audit1", "taskid", 704L, "starttime", minute(1),
            "endtime", minute(2), "entitynumber", "er_bill", "businesskey", "900");
        // The latest stay has task 706, starts at minute 5 and has no end time.
        save("wf_hiactinst", "processinstanceid", 700L, "activityid", "audit1", "taskid", 706L, "starttime", minute(5),
            "entitynumber", "er_bill", "businesskey", "900");
        // Comments are tied to their stay by task id: "old" belongs to task 704 and "new" to task
        // 706.
        save("wf_hicomment", "processinstanceid", 700L, "activityid", "audit1", "taskid", 704L, "userid", 51L,
            "message", "old", "time", minute(2));
        save("wf_hicomment", "processinstanceid", 700L, "activityid", "audit1", "taskid", 706L, "userid", 51L,
            "message", "new", "time", minute(6));
        // The check point belongs to task 706 only, so only the latest stay reports check points.
        save("wf_auditpointinstance", "taskid", 706L, "name", "Invoice", "checkresult", "pass");
    }

    /**
     * A new page per call keeps client actions, notices and shown forms apart between tests and
     * within a test.
     */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_viewflowchart");
        return (FormView) FormHost.open(parameter);
    }

    private static WorkflowDesigner designer(FormView view) {
        return view.getControl("designer");
    }

    /**
     * Assumes the first plugin of the page is the FlowchartPagePlugin, whose initData the tests
     * fill and whose calls list they read.
     */
    private static FlowchartPagePlugin page(FormView view) {
        return (FlowchartPagePlugin) view.getPlugins().get(0);
    }

    /** The arguments of the last client method of the name the control called. */
    private static Object[] lastCall(FormView view, String method) {
        Object[] args = null;
        // Each recorded action holds the method name at index 2 and its argument array at index 3.
        // Later matches overwrite earlier ones, and the result is null when nothing matched.
        for (Object[] action : view.getClientActions().getActions("invokeControlMethod")) {
            if (method.equals(action[2])) {
                args = (Object[]) action[3];
            }
        }
        return args;
    }

    @Test
    void loadingOpensThePagesDataWithTheEngineVersionOrTellsWhyItCannot() {
        FormView view = open();
        // With a graph in initData the load reaches the client's open call. The second page gets
        // no initData, so it sends no open and shows an error notice containing "no model".
        page(view).initData = new HashMap<>();
        page(view).initData.put("graph", GRAPH);

        designer(view).loadData("wf_viewflowchart", new HashMap<>());

        Object[] open = lastCall(view, "open");
        // The open call carries the model type, a true flag and a data map whose version is "1.0".
        assertEquals("WorkflowModel", open[0]);
        assertEquals(true, open[1]);
        assertEquals("1.0", ((Map<?, ?>) open[2]).get("version"));

        FormView failing = open();
        designer(failing).loadData("wf_viewflowchart", new HashMap<>());
        assertNull(lastCall(failing, "open"));
        assertTrue(failing.getNoticeTexts(Notice.ERROR).get(0).contains("no model"));
    }

    @Test
    void insertedConnectedAndRemovedCellsChangeTheGraphAndAreToldToThePage() {
        FormView view = open();
        WorkflowDesigner designer = designer(view);
        // The graph model has to be initialised first, because insert, connect and remove look up
        // cells in it.
        designer.initGraphModel("WorkflowModel", GRAPH);
        Map<String, Object> insert = new HashMap<>();
        insert.put("cell", "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"}}");
        designer.cellsInserted("wf_viewflowchart", insert);
        Map<String, Object> connect = new HashMap<>();
        connect.put("edge", "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"}}");
        connect.put("sourceId", "audit1");
        connect.put("targetId", "end");
        // Connecting sets the edge's target to end and appends the edge to audit1's outgoing list.
        designer.connect("wf_viewflowchart", connect);

        JSONObject audit = designer.getGraphModel().getCell("audit1");
        assertEquals("f2", audit.getJSONArray("outgoing").getJSONObject(0).getString("resourceId"));
        assertEquals("end", designer.getGraphModel().getCell("f2").getJSONObject("target").getString("resourceId"));

        Map<String, Object> remove = new HashMap<>();
        remove.put("cells", "[{\"resourceId\":\"f2\"}]");
        // Removal drops the cell and also its reference from audit1's outgoing list.
        designer.removeCells("wf_viewflowchart", remove);

        assertNull(designer.getGraphModel().getCell("f2"));
        assertTrue(designer.getGraphModel().getCell("audit1").getJSONArray("outgoing").isEmpty());
        // The page is told of each edit in order, and removal is reported both before and after it
        // happens.
        assertEquals(List.of("afterInsertCells end", "connect audit1 end", "beforeRemoveCells f2",
            "afterRemoveCells f2"), page(view).calls);
    }

    @Test
    @SuppressWarnings("unchecked")
    void approvalRecordsOfANodeAreThoseOfItsLatestStayWithItsCheckPointsOrThoseOfEarlierStays() {
        FormView view = open();

        // The false flag asks for the latest stay (task 706), and true asks for the earlier stays
        // (task 704).
        designer(view).loadApprovalRecords("audit1", "700", null, false);
        Map<String, Object> latest = (Map<String, Object>) lastCall(view, "loadApprovalRecords")[0];
        designer(view).loadApprovalRecords("audit1", "700", null, true);
        Map<String, Object> earlier = (Map<String, Object>) lastCall(view, "loadApprovalRecords")[0];

        assertEquals("audit1-latestRecords", latest.get("key"));
        List<ApprovalHistoryRecord> records = (List<ApprovalHistoryRecord>) latest.get("datas");
        assertEquals("new", records.get(0).getMessage());
        assertEquals("Ann", records.get(0).getAssignee());
        // Only the comment of task 706 is in the latest records, and its assignee is resolved to
        // the user's name.
        assertEquals(1, records.size());
        assertEquals("要点", latest.get("datas-auditPointsTitle"));
        assertEquals("Invoice", ((List<AuditPointHistoryRecord>) latest.get("datas-auditPoints")).get(0).getName());
        assertEquals("old", ((List<ApprovalHistoryRecord>) earlier.get("datas")).get(0).getMessage());
        // The earlier stay has no check point rows, so no check points key is sent for it.
        assertNull(earlier.get("datas-auditPoints"));
    }

    @Test
    void coordinationIsShownOfATaskAndItsUserOnly() {
        // A coordination comment grouped under task 706 and written by user 51.
        save("wf_hicomment", "groupid", "706", "type", "coordinate", "taskid", 707L, "userid", 51L, "message", "ok",
            "time", minute(7));
        FormView view = open();

        // The two calls raise one message notice between them. The call for task 706 and user 51
        // sends a map keyed coordinate_706_51 with the one comment.
        designer(view).showCoordinateInfo("", "51");
        designer(view).showCoordinateInfo("706", "51");

        assertEquals(1, view.getNoticeTexts(Notice.MESSAGE).size());
        Map<?, ?> shown = (Map<?, ?>) lastCall(view, "showCoordinateInfo")[0];
        assertEquals(1, ((List<?>) shown.get("coordinate_706_51")).size());
    }

    @Test
    void aCalledProcessIsOpenedOnlyForAUserWhoMaySeeIt() {
        FormView view = open();
        // User 51 has no comment in instance 710 yet, so the page gives a tip and opens nothing.
        designer(view).showChildProcessInfo("710", "wf_viewflowchart");
        assertEquals(1, view.getNoticeTexts(Notice.TIP).size());
        assertNull(lastCall(view, "open"));

        // A comment by user 51 in instance 710 is enough for the second request to open the called
        // process.
        save("wf_hicomment", "processinstanceid", 710L, "activityid", "audit1", "taskid", 711L, "userid", 51L,
            "message", "sub", "time", minute(8));
        designer(view).showChildProcessInfo("710", "wf_viewflowchart");

        // The open data names parent 700 and child 710 and carries GRAPH, which is checked through
        // audit1 at childShapes index 2.
        Map<?, ?> data = (Map<?, ?>) lastCall(view, "open")[2];
        assertEquals("700", data.get("superProcInstId"));
        assertEquals("710", data.get("procInstId"));
        assertEquals("audit1", JSON.parseObject((String) data.get("graphJson")).getJSONArray("childShapes")
            .getJSONObject(2).getString("resourceId"));
        assertTrue(page(view).calls.contains("updateProcInstId 710"));
    }

    @Test
    void theFloatLayerOfANodeIsShownWhenItsBillIsOneTheSummaryIsFor() {
        // The summary fl1 is configured for er_bill, and bill 900 matches instance 700's business
        // key.
        save("wf_mbillsummary_cfg", "number", "fl1", "billtype", "er_bill");
        save("er_bill", "id", 900L, "billno", "B900");
        FormView view = open();

        // A floatLayer tip for cell audit1 of instance 700 opens the default float-layer form,
        // targeted at the designer control.
        designer(view).showFormByTips("{\"type\":\"floatLayer\",\"cellId\":\"audit1\",\"procInstId\":\"700\"}", "e1",
            "hover");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bpm_floatlayertpl_default", shown.getFormId());
        assertEquals("700", shown.getCustomParam("procInstId"));
        assertEquals("designer", shown.getOpenStyle().getTargetKey());
    }
}
