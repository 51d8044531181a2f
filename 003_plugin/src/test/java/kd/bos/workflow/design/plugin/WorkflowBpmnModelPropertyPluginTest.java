/*
 * Drives the workflow model property form through its buttons and checks the rows, cache sets and
 * notices each click leaves behind. A one-time setup saves a resource graph and a process
 * definition that points at it, then enables a claim process whose single audit node is handled by
 * user 850. Later tests start instances of that process by submitting er_claim bills. Helpers save
 * rows from alternating field/value arguments, open a new view of the form and build
 * single-equality filters. All tests share one store, and each seeds its rows under ids and
 * business keys that no other test here uses.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

class WorkflowBpmnModelPropertyPluginTest {

    /**
     * Start event, flow f1 and task audit1. The confirm test picks audit1, whose two properties
     * must come back as "key=value" tree nodes.
     */
    private static final String GRAPH = "{\"properties\":{\"process_id\":\"P1\",\"name\":\"Expense\"},\"childShapes\":["
        + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
        + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit1\"}},"
        + "{\"resourceId\":\"audit1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Audit\","
        + "\"entityNumber\":\"er_bill\"}}]}";

    @BeforeAll
    static void host() {
        // Sets user "61" on the request context before any row is saved; the process delete test
        // seeds a participant with user id 61.
        RequestContext.get().setUserId("61");
        // Definition 802 points at resource 801, so entering 802 as a processDefinitionId reaches
        // GRAPH.
        save("wf_resource", "id", 801L, "data", GRAPH);
        save("wf_processdefinition", "id", 802L, "resourceid", 801L);
        // Enables the claim process once, for every test that submits a claim.
        claimProcess();
    }

    /**
     * Reads keyValues in pairs: key at an even index, value at the next. For example, ("id", 811L,
     * "processinstanceid", 810L) sets two fields. An odd count fails on keyValues[i + 1]. Returns
     * the saved object so callers can read its primary key.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Each call opens a new view, so field values set in one test are not seen by another.
     */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_bpmnmodelproperty");
        return (FormView) FormHost.open(parameter);
    }

    /**
     * Collects only the texts of the node's direct children, not of deeper levels.
     */
    private static List<String> names(TreeNode node) {
        List<String> names = new ArrayList<>();
        for (TreeNode child : node.getChildren()) {
            names.add(child.getText());
        }
        return names;
    }

    @Test
    void confirmShowsTheModelsPropertiesAsATreeOrTellsThatTheIdIsWrong() {
        FormView view = open();
        view.getModel().setValue("ids", "802");
        view.getModel().setValue("choiceid", "processDefinitionId");
        view.getModel().setValue("itemid", "audit1");

        view.fireClick("btnconfirm");

        // The properties are read from the first root node of the tree control.
        TreeNode root = ((TreeView) view.getControl("treeviewap")).getNodes().get(0);
        // The list of names is passed as the failure message, so a miss shows what the tree held.
        assertTrue(names(root).contains("entityNumber=er_bill"), names(root).toString());
        assertTrue(names(root).contains("name=Audit"));
        assertEquals(true, view.getControlProperty("flexpaneltree", "visible"));

        // A non-numeric id must yield exactly one error notice.
        view.getModel().setValue("ids", "x");
        view.fireClick("btnconfirm");
        assertEquals(1, view.getNoticeTexts(Notice.ERROR).size());
    }

    @Test
    void processDeleteRemovesTheRunningStateOfAProcessInstanceOnly() {
        // Execution, task and participant all belong to instance 810; the participant is linked
        // through task 811.
        save("wf_execution", "id", 810L, "processinstanceid", 810L);
        save("wf_task", "id", 811L, "processinstanceid", 810L);
        save("wf_participant", "taskid", 811L, "userid", 61L);
        FormView view = open();
        view.getModel().setValue("ids", "810");
        // With the schemeId choice, the delete only raises an error.
        view.getModel().setValue("choiceid", "schemeId");
        view.fireClick("btnprocessdelete");
        assertEquals(1, view.getNoticeTexts(Notice.ERROR).size());

        view.getModel().setValue("choiceid", "processInstanceId");
        view.fireClick("btnprocessdelete");

        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[] {new QFilter("id", "=", 810L)}));
        assertFalse(QueryServiceHelper.exists("wf_participant", new QFilter[] {new QFilter("taskid", "=", 811L)}));
        assertEquals(1, view.getNoticeTexts(Notice.SUCCESS).size());
    }

    /**
     * The message checks depend on order: the first TIP notice comes from the first removal click
     * and the second from the next.
     */
    @Test
    void removingFlowMessagesDeletesThoseOfTheBillButNeverOfARunningJob() {
        for (long id : new long[] {820L, 821L, 822L}) {
            // Rows 820 and 821 get business key BK820 and row 822 gets BK822, all with job type
            // evtDispatch.
            save("wf_eventlogentry", "id", id, "businesskey", id == 822L ? "BK822" : "BK820", "jobtype", "evtDispatch");
        }
        FormView view = open();
        view.getModel().setValue("batchnums", 3);
        view.getModel().setValue("rownums", 10);
        // With this event type, neither BK820 row is removed.
        view.getModel().setValue("evttype", "async-continuation");
        view.getModel().setValue("businesskey", "BK820");
        view.fireClick("remevtlog");
        assertEquals(2, evtlogRows("BK820"));

        // An empty type removes both BK820 rows but leaves the BK822 row.
        view.getModel().setValue("evttype", "");
        view.fireClick("remevtlog");

        assertEquals(0, evtlogRows("BK820"));
        assertEquals(1, evtlogRows("BK822"));
        List<String> tips = view.getNoticeTexts(Notice.TIP);
        assertEquals("无法删除流转消息。", tips.get(0));
        // The second tip counts the two BK820 rows.
        assertEquals("总共删除了2条数据。", tips.get(1));

        // of the failed jobs only those sent by 'yunzhijia' go, whatever comes first
        save("wf_failedjob", "id", 823L, "businesskey", "BK823", "channeltype", "email");
        save("wf_failedjob", "id", 824L, "businesskey", "BK823", "channeltype", "yunzhijia");
        // A row limit of 1 still removes the single yunzhijia row.
        view.getModel().setValue("rownums", 1);
        view.getModel().setValue("businesskey", "BK823");
        view.fireClick("remfailedjob");
        assertEquals("email", QueryServiceHelper.queryOne("wf_failedjob", "channeltype",
            new QFilter[] {new QFilter("businesskey", "=", "BK823")}).getString("channeltype"));
        // The third tip on the view comes from this third removal.
        assertEquals("总共删除了1条数据。", view.getNoticeTexts(Notice.TIP).get(2));
    }

    /**
     * Counts the event log rows under a business key; 0 when none match.
     */
    private static int evtlogRows(String businessKey) {
        return QueryServiceHelper.query("wf_eventlogentry", "id", new QFilter[] {new QFilter("businesskey", "=", businessKey)})
            .size();
    }

    @Test
    void cacheRepairsForgetBillsWhoseJobsAllFinishedAndTheMembersGiven() {
        // The cache set for er_cache starts with members B1 and B2.
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("B1", "er_cache");
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("B2", "er_cache");
        // B1's job is in state D and B2's in state A; after the repair only B2 is left in the set.
        save("wf_job", "businesskey", "B1", "state", "D");
        save("wf_job", "businesskey", "B2", "state", "A");
        FormView view = open();
        view.getModel().setValue("cachekey", "er_cache");

        view.fireClick("repairrunningjobcache");

        assertEquals(List.of("B2"), Arrays.asList(WfCacheHelper.getExecutingBusinesskeysByEntityNumber("er_cache")));

        // Set k1 is removed directly before the click with an empty cache key, which must give
        // exactly one tip.
        WfCacheHelper.removeAllSet("k1");
        view.getModel().setValue("cachekey", "");
        view.fireClick("removespcache");
        assertEquals(1, view.getNoticeTexts(Notice.TIP).size());
    }

    @Test
    void fixingSchemesGivesTheInstancesOfTheDefinitionsTheirDefaultScheme() {
        // Scheme 830 is the default (acquiescence true) of definition 831, while execution 832
        // carries scheme 999.
        save("wf_dynamicconfigscheme", "id", 830L, "procdefid", 831L, "acquiescence", true);
        save("wf_execution", "id", 832L, "processdefinitionid", 831L, "schemeid", 999L);
        FormView view = open();
        // The list mixes a valid id with a non-numeric one; the fix still moves 832 to scheme 830
        // and reports one success.
        view.getModel().setValue("ids", "831, x");

        view.fireClick("fixschemeid");

        assertEquals(830L, BusinessDataServiceHelper.loadSingle(832L, "wf_execution").getLong("schemeid"));
        assertEquals(1, view.getNoticeTexts(Notice.SUCCESS).size());
    }

    @Test
    void namesSeveralUsersShareAreRecordedAndCleared() {
        // Two users share the name Lee, so one repeat row is recorded.
        save("bos_user", "id", 840L, "name", new LocaleString("Lee"));
        save("bos_user", "id", 841L, "name", new LocaleString("Lee"));
        save("bos_user", "id", 842L, "name", new LocaleString("Kim"));
        FormView view = open();

        view.fireClick("addrepeatusersdata");
        assertEquals(1L, repeatRows());

        view.fireClick("clearrepeatusersdata");
        assertEquals(0L, repeatRows());
    }

    private static long repeatRows() {
        // Counts the repeat rows with plain SQL on the workflow route, giving 0 when the result
        // set is empty.
        return DB.query(DBRoute.workflow, "select count(*) from t_wf_secuserrepeat", new Object[0],
            rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void theBaseDataInitialisationRecordsTheRolesOfTheModelsAndTheRolePageSeesTheRoleAsUsed() throws Exception {
        save("wf_role", "id", 940L, "number", "R940");
        // Node audit1 of resource 811 names role 940 as a participant.
        save("wf_resource", "id", 811L, "data", "{\"childShapes\":[{\"resourceId\":\"audit1\",\"properties\":"
            + "{\"participant\":{\"value\":[{\"type\":\"role\",\"value\":\"940\"}]}}}]}");
        save("wf_model", "id", 812L, "bpmnxmlid", 811L);
        // Model 813 points at resource 819, which is never saved here. That accounts for one
        // failure next to model 812's one success.
        save("wf_model", "id", 813L, "bpmnxmlid", 819L);
        FormView view = open();

        view.fireClick("initbasedataref");

        assertEquals("数据已初始化完成。成功：1，失败：1。", view.getNoticeTexts(Notice.MESSAGE).get(0));
        // The record ties type workflowRole, value 940 and model 812 together.
        assertTrue(QueryServiceHelper.exists("wf_basedatarefrecord", new QFilter[] {
            new QFilter("type", "=", "workflowRole"), new QFilter("value", "=", 940L), new QFilter("modelid", "=", 812L)}));
        // Clicking the job notice adds a second MESSAGE notice to the view.
        JobForm.clickNotice();
        assertEquals(2, view.getNoticeTexts(Notice.MESSAGE).size());

        BaseShowParameter role = new BaseShowParameter();
        role.setFormId("wf_role");
        role.setPkId(940L);
        role.setBillStatus(BillOperationStatus.EDIT);
        // Role 940 opens in edit status; saving it must succeed and open a list of the reference
        // records as its first shown form.
        FormView rolePage = (FormView) FormHost.open(role);
        assertTrue(rolePage.fireOperation("save").isSuccess());
        assertEquals("wf_basedatarefrecord", ((ListShowParameter) rolePage.getShownForms().get(0)).getBillFormId());
    }

    /**
     * The audit node's mustPerson is user 850, Kit, saved in claimProcess.
     */
    private static final String CLAIM = "{\"properties\":{\"process_id\":\"claim\"},\"childShapes\":["
        + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
        + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit1\"}},"
        + "{\"resourceId\":\"audit1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Audit\","
        + "\"participant\":{\"mustPerson\":[850]}}}]}";

    /** Claims run a process whose one node, Audit, Kit handles. */
    private static void claimProcess() {
        save("wf_confcenter", "key", "workflow.runtime.sync", "value", "true");
        save("bos_user", "id", 850L, "name", new LocaleString("Kit"), "number", "U850", "enable", "1");
        save("bos_formmeta", "number", "er_claim", "name", "Claim", "modeltype", "BillFormModel");
        // The resource is saved first; its primary key becomes the definition's resourceid, and
        // the definition's primary key is then enabled. The definition binds the submit operation
        // of er_claim.
        ServiceFactory.getService(WorkflowService.class).enableProcess((Long) save("wf_processdefinition", "key", "claim",
            "name", "Claim", "type", "AuditFlow", "entrabill", "er_claim", "operation", "submit", "version", "1",
            "versionstate", "newest", "resourceid", save("wf_resource", "data", CLAIM).getPkValue()).getPkValue());
    }

    /**
     * Saves the claim in bill status A and runs its submit. Returns the id as text, which callers
     * use as the business key. For example, submit(4010L) saves billno CL4010 and returns "4010".
     */
    private static String submit(long claimId) {
        save("er_claim", "id", claimId, "billno", "CL" + claimId, "billstatus", "A");
        OperationServiceHelper.executeOperate("submit", "er_claim", new Object[] {claimId}, OperateOption.create());
        return String.valueOf(claimId);
    }

    /**
     * One equality filter on a single field.
     */
    private static QFilter[] of(String field, Object value) {
        return new QFilter[] {new QFilter(field, "=", value)};
    }

    @Test
    void thePresentAssigneeRepairsOfARunProcessNameTheNodeAndItsHandler() {
        submit(4002L);
        FormView view = open();
        // A step of 1 is set before both repairs run.
        view.getModel().setValue("step", 1);

        // The first click repairs history task rows and the second repairs executions; both are
        // then checked for business key 4002.
        view.fireClick("updatehitaskpresentassige");
        view.fireClick("updateexecpresentassigen");

        for (String entity : new String[] {"wf_hitaskinst", "wf_execution"}) {
            List<DynamicObject> rows = QueryServiceHelper.query(entity, "presentassignee",
                new QFilter[] {new QFilter("businesskey", "=", "4002")});
            assertFalse(rows.isEmpty());
            // The expected value joins the node name and the handler's name with a full-width
            // slash.
            rows.forEach(row -> assertEquals("Audit／Kit", row.getString("presentassignee"), entity));
        }
    }

    @Test
    void searchingASetKeyGivesItsMembersJoinedByCommas() {
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("4004", "er_search");
        WfCacheHelper.putExecutingBusinesskeysByEntityNumber("4007", "er_search");
        FormView view = open();
        // The key is the account id, then ".wf.executingbiz.", then the entity number, as the
        // cache helper filed the two members.
        view.getModel().setValue("searchcachekey", CacheKeyUtil.getAcctId() + ".wf.executingbiz.er_search");

        view.fireClick("searchcache");

        // The two members come back in the order they were added, joined by commas.
        assertEquals("4004,4007", view.getModel().getValue("searchcachevalue"));
    }

    @Test
    void theRelationDataOfAPushedBillNamesTheLinkedBillDownAndUp() {
        // An enabled conversion rule from er_claim to er_pay lets claim 4001 be pushed.
        save("botp_convertrule", "source", "er_claim", "target", "er_pay", "enabled", true);
        save("er_claim", "id", 4001L, "billno", "CL4001");
        PushArgs push = new PushArgs();
        push.setSourceEntityNumber("er_claim");
        push.setTargetEntityNumber("er_pay");
        push.getSelectedRows().add(new ListSelectedRow(4001L));
        // Pushes the single selected row and takes the primary key of the first target bill
        // loaded.
        Object pay = ConvertServiceHelper.push(push).loadTargetDataObjects(null, null, false).get(0).getPkValue();
        FormView view = open();
        view.getModel().setValue("relationentitynumber", "er_claim");
        view.getModel().setValue("relationbillid", "4001");

        view.fireClick("getrelationdatas");
        // Looking downstream from the claim, the JSON holds the pay bill's id between dots.
        assertTrue(((String) view.getModel().getValue("relationjsondatas")).contains("." + pay + "."));

        view.getModel().setValue("relationentitynumber", "er_pay");
        view.getModel().setValue("relationbillid", String.valueOf(pay));
        // With uplink set, the lookup runs from the pay bill back up to claim 4001, and no tip may
        // appear.
        view.getModel().setValue("uplink", true);
        view.fireClick("getrelationdatas");
        assertTrue(((String) view.getModel().getValue("relationjsondatas")).contains(".4001."));
        assertTrue(view.getNoticeTexts(Notice.TIP).isEmpty());
    }

    @Test
    void addressJobsOfSubmittedClaimsStartTheirProcessesAndEndFinished() {
        for (long id : new long[] {4006L, 4008L}) {
            // Both claims are saved in status B without going through submit.
            save("er_claim", "id", id, "billno", "CL" + id, "billstatus", "B");
        }
        FormView view = open();
        view.getModel().setValue("billids", "4006,4008");
        // evtjob is false, and the bill ids are comma-separated.
        view.getModel().setValue("evtjob", false);
        view.getModel().setValue("billentitynumber", "er_claim");
        view.getModel().setValue("operation", "submit");

        view.fireClick("generateaddress");

        for (String bill : new String[] {"4006", "4008"}) {
            // Each bill must have a task at audit1, and every job under its business key must be
            // in state D.
            assertEquals("audit1", QueryServiceHelper.queryOne("wf_task", "taskdefinitionkey", of("businesskey", bill))
                .getString("taskdefinitionkey"));
            QueryServiceHelper.query("wf_job", "state", of("businesskey", bill))
                .forEach(job -> assertEquals("D", job.getString("state"), bill));
        }
    }

    @Test
    void deletingRuntimeDataLeavesNothingOfAnEndedInstanceAndAllOfARunningOne() {
        // Both claims are submitted, giving two running instances; only the first is terminated
        // below.
        long ended = QueryServiceHelper.queryOne("wf_task", "processinstanceid", of("businesskey", submit(4010L)))
            .getLong("processinstanceid");
        long running = QueryServiceHelper.queryOne("wf_task", "processinstanceid", of("businesskey", submit(4011L)))
            .getLong("processinstanceid");
        // a job of the instance failed for good: the terminate job ends it
        ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
            .getProcessEngineConfiguration();
        // Inside an engine command, schedules an async terminate job for the first instance,
        // carrying only its instance id.
        config.getCommandExecutor().execute((Command<Void>) ctx -> {
            JobEntity failed = new JobEntityImpl();
            failed.setProcessInstanceId(ended);
            ctx.getJobManager().scheduleAsyncJob(ctx.getJobManager().createAsyncTerminateProcessJob(failed, "", "no"));
            return null;
        });
        FormView view = open();

        view.fireClick("deleteruntimedata");

        // Nothing of the terminated instance may remain in these four tables.
        for (String entity : new String[] {"wf_participant", "wf_task", "wf_variable", "wf_execution"}) {
            assertFalse(QueryServiceHelper.exists(entity, of("processinstanceid", ended)), entity);
        }
        // The running instance keeps its participants, tasks and executions; its variables are not
        // checked.
        for (String entity : new String[] {"wf_participant", "wf_task", "wf_execution"}) {
            assertTrue(QueryServiceHelper.exists(entity, of("processinstanceid", running)), entity);
        }
    }

    @Test
    void checkingATaskShowsItsData() {
        // Takes the id of the task created by submitting claim 4012.
        Long taskId = QueryServiceHelper.queryOne("wf_task", "id", of("businesskey", submit(4012L))).getLong("id");
        FormView view = open();
        view.getModel().setValue("fieldid", String.valueOf(taskId));
        view.getModel().setValue("entitynumber", "wf_task");

        view.fireClick("checkclick");

        // The result text must include the task's definition key, audit1.
        assertTrue(((String) view.getModel().getValue("result")).contains("audit1"));
    }
}
