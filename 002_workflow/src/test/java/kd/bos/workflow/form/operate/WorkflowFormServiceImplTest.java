/*
 * Checks how WorkflowFormServiceImpl opens workflow forms from a host page and how it turns
 * task-list filters and sort strings into SQL fragments with their bound values. Before all tests,
 * it stores metadata for wf_task whose fields carry column aliases, a table group and a type, and
 * it switches on extended task fields in the configuration centre. The expected SQL relies on this
 * metadata. Each page is found by the page id its FormView was initialized with. Each filter test
 * compares the whole map of fragment to values, so the aliases and the order of values both count.
 */
package kd.bos.workflow.form.operate;

import static kd.bos.workflow.Rows.minute;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.exception.WFIllegalArgumentException;

class WorkflowFormServiceImplTest {

    /**
     * JUnit 5 makes a new test instance for each test method, so every test gets its own service,
     * while the metadata set up below is shared.
     */
    private final WorkflowFormServiceImpl service = new WorkflowFormServiceImpl();

    /**
     * Runs once, before any test, because the service reads the field metadata and the
     * configuration entry each time it builds SQL.
     */
    @BeforeAll
    static void taskFields() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        task.set("number", "wf_task");
        // Each row is key, column alias, table group, type. bizfield2 is typed muliLangText, and
        // extbizfield1 sits in table group t_wf_taskext; the filters on them later come out as
        // b.fbizfield2 and d.fextbizfield1.
        String[][] fields = { {"bizamount", "famount", null, null}, {"bizfield1", "fbizfield1", null, null},
            {"bizfield2", "fbizfield2", null, "muliLangText"}, {"extbizfield1", "fextbizfield1", "t_wf_taskext", null} };
        for (String[] f : fields) {
            DynamicObject row = task.getDynamicObjectCollection("fields").addNew();
            row.set("key", f[0]);
            row.set("alias", f[1]);
            row.set("tablegroup", f[2]);
            row.set("type", f[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] { task });
        save("wf_confcenter", "key", "workflow.allowExtendTaskFields", "value", "true");
    }

    /** The host's page, open in the session. */
    private static FormView page(String pageId) {
        // The page id is the handle: the service calls below pass "p1" and land on this view,
        // while "p0" was never initialized and makes viewFlowchart throw.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_bill");
        parameter.setPageId(pageId);
        FormView view = new FormView();
        view.initialize(parameter, null);
        return view;
    }

    @Test
    void showsTheFlowchartAndTheBillRelationsFromThePage() {
        FormView view = page("p1");
        // A history process instance ties business key "77" of er_bill to instance 700, so
        // viewFlowchart can find the instance from the bill id and entity, then pass it on as the
        // string "700".
        save("wf_hiprocinst", "id", 700L, "businesskey", "77", "entitynumber", "er_bill", "createdate", minute(1));

        service.viewFlowchart(77L, "er_bill", "p1", new OpenStyle(), null);
        assertEquals("wf_viewflowchart", view.getShownForms().get(0).getFormId());
        assertEquals("700", view.getShownForms().get(0).getClientParams().get("procInstId"));
        assertThrows(WFIllegalArgumentException.class, () -> service.viewFlowchart(77L, "er_bill", "p0", null, null));
        // A null bill id fails even when a process-instance id of 0 is given.
        assertThrows(WFIllegalArgumentException.class, () -> service.viewFlowchart(null, "er_bill", "p1", null, 0L));

        // Called through the interface type, so the interface methods are what gets exercised.
        WorkflowFormService formService = service;
        // A null instance id opens nothing and shows only the tip, so the form opened for 701
        // becomes the second shown form, at index 1.
        formService.viewFlowchartWithProcInstId("p1", null, null);
        assertEquals(List.of("流程实例id为空，无法查看流程图。"), view.getNoticeTexts(Notice.TIP));
        formService.viewFlowchartWithProcInstId("p1", null, 701L);
        assertEquals("701", view.getShownForms().get(1).getClientParams().get("procInstId"));

        // The cards are written to the billCards parameter as a JSON array in list order, with
        // entityNumber and businessKey for each.
        service.showBillRelationGraph("p1", List.of(new BillCard("er_bill", "77"), new BillCard("er_pay", "78")),
                "er_bill", "77");
        FormShowParameter graph = view.getShownForms().get(2);
        assertEquals("bpm_billrelation_graph", graph.getFormId());
        assertEquals("[{\"entityNumber\":\"er_bill\",\"businessKey\":\"77\"},{\"entityNumber\":\"er_pay\",\"businessKey\":\"78\"}]",
                graph.getCustomParam("billCards"));
        // A null card list opens no graph: the count stays at the three forms opened so far.
        service.showBillRelationGraph("p1", null, "er_bill", "77");
        assertEquals(3, view.getShownForms().size());
    }

    /**
     * Copies the filters into a modifiable ArrayList, unlike the fixed list List.of returns.
     */
    private static List<QFilter> filters(QFilter... filters) {
        return new ArrayList<>(List.of(filters));
    }

    @Test
    void filtersOfTheTaskListsBecomeSqlOnTheirColumns() {
        WorkflowFormService formService = service;
        // The filters mix a date, a plain bill column, an OR across a multilingual and an extended
        // field, and the current subject, so one call covers every alias.
        List<QFilter> filters = filters(new QFilter("createdate", ">", minute(1)), new QFilter("billno", "=", "B1"),
                new QFilter("bizfield2", "like", "%x%").or("extbizfield1", "=", "E"),
                new QFilter("currentsubject", "like", "%y%"));

        // Each fragment starts with " and ", and the values follow the placeholders in order. For
        // wf_msg_center, createdate maps to c.fcreatedate and the subject to cl.fcurrentsubject,
        // and the OR becomes a group in parentheses.
        Map<String, List<Object>> sql = formService.buildToHandleFilter("toHandle", "wf_msg_center", filters, false, false);
        assertEquals(Map.of(" and c.fcreatedate > ? and a.fbillno = ? and (b.fbizfield2 like ? or d.fextbizfield1 = ?)"
                + " and cl.fcurrentsubject like ?", List.of(minute(1), "B1", "%x%", "E", "%y%")), sql);
        // a count query has no column of the current subject: its filter is left out
        sql = formService.buildToHandleFilter("toHandle", "wf_taskcenter", filters, false, true);
        assertEquals(List.of(" and a.fcreatedate > ? and a.fbillno = ? and (b.fbizfield2 like ? or d.fextbizfield1 = ?)"),
                new ArrayList<>(sql.keySet()));
        // An empty filter list gives an empty map, not a blank fragment.
        assertEquals(Map.of(), formService.buildToHandleFilter("toHandle", "wf_msg_center", filters(), false, false));

        // In the handled list for transferHandled, sendername maps to b.fassignee, and an "in"
        // with two names expands to (?,?) with both names bound.
        sql = formService.buildHandledTaskFilter("transferHandled", filters(new QFilter("createdate", ">", minute(1)),
                new QFilter("sendername", "in", List.of("Ann", "Bob")), new QFilter("currentsubject", "=", "s")), false);
        assertEquals(Map.of(" and c.fcreatedate > ? and b.fassignee in (?,?) and e.fcurrentsubject = ?",
                List.of(minute(1), "Ann", "Bob", "s")), sql);
    }

    @Test
    void handleStateFiltersMoveToTheFieldsThatHoldTheState() {
        QFilter frozen = new QFilter("handlestate", "=", "freeze");
        QFilter paused = new QFilter("handlestate", "=", "manualSuspended");
        QFilter todo = new QFilter("handlestate", "=", "todo");
        QFilter either = new QFilter("handlestate", "in", List.of("todo", "freeze"));
        QFilter priority = new QFilter("billno", "=", "B1").and(new QFilter("prioritynumber", "=", "3"));
        // The rewrite changes each filter object in place, which is why the same objects then go
        // into the list.
        for (QFilter f : List.of(frozen, paused, todo, either, priority)) {
            service.analyzeHandlestateFilter(f);
        }
        Map<String, List<Object>> sql = service.buildToHandleFilter("toHandle", "wf_taskcenter",
                filters(frozen, paused, todo, either, priority), false, true);
        assertEquals(Map.of(" and a.FISACTIVE = ? and a.fsuspensionstate != ?"
                + " and (a.Fhandlestate = ? and a.FISACTIVE = ? and a.fsuspensionstate = ?)"
                + " and (a.Fhandlestate in (?,?) or a.FISACTIVE = ?) and (a.fbillno = ? and c.fpriority = ?)",
                List.of("0", "1", "todo", "1", "1", "todo", "freeze", "0", "B1", 3)), sql);
    }

    @Test
    void sortOrdersKeepOnlyKnownFieldsWithADirection() {
        // Items are split on commas, and only those with a known field and a direction remain.
        // "subject  asc" and the bare "name" are dropped, and what remains is joined with commas
        // after a leading space.
        assertEquals(" c.fcreatedate desc,a.fbillno asc",
                service.buildOrderByToSql("toHandle", "createdate desc,billno asc,subject  asc,name"));
        assertEquals(" a.fcreatedate desc", service.buildOrderByToSql("delegateToHandle", "createdate desc"));
        assertEquals(" a.fendtime asc", service.buildOrderByToSql("transferHandled", "endtime asc"));
        // An item without a direction yields an empty string, not a default order.
        assertEquals("", service.buildOrderByToSql("toHandle", "billno"));
        // For the circulated list, even a field with a direction yields nothing.
        assertEquals("", service.buildOrderByToSql("circulated", "billno asc"));
    }
}
