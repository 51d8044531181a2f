/*
 * Opens the PC approval page for tasks built by ApprovalTasks on process definition 3900 and
 * checks what a handler can do there. The handler can open the task with its bill and decisions,
 * see the nodes a decision leads to, approve, reject, and transfer. The handler can also send the
 * task back to a chosen node while naming the next handlers, and a bill can be embedded as a plain
 * form. User 301 handles the tasks and 302 is another user. The rows follow the task id; for
 * example, task 3500 has process instance 3501.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.taskcenter.plugin.util.ShowForm;
import kd.bos.workflow.taskcenter.plugin.util.ShowFormResult;

class ApprovalPagePluginNewTest {

    /**
     * The process definition that every test except the reject-to-node one uses; that test stores
     * a second definition under 3901.
     */
    private static final long PROC_DEF = 3900L;

    @BeforeAll
    static void process() {
        // ApprovalTasks prepares definition 3900 once for all tests; each test below then makes
        // tasks with ids of its own.
        ApprovalTasks.setUp(PROC_DEF);
    }

    /**
     * The comments stored for a task: who wrote them, the result, the decision type and the
     * opinion.
     */
    private static DynamicObject[] comments(long taskId) {
        return BusinessDataServiceHelper.load("wf_hicomment", "userid,resultnumber,decisiontype,message",
            new QFilter[] { new QFilter("taskid", "=", taskId) });
    }

    @Test
    void theHandlerOpensTheTaskWithItsBillAndDecisionsOthersOnlyViewItAndAMissingTaskIsTold() {
        ApprovalTasks.task(PROC_DEF, 3100L);
        FormView view = ApprovalTasks.openPC(3100L);

        assertTrue(view.getNoticeTexts(Notice.ERR_MESSAGE).isEmpty());
        // The first shown form is the bill of the task, er_expense 3102.
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("er_expense", bill.getFormId());
        assertEquals("3102", String.valueOf(bill.getPkId()));
        assertEquals("false", view.getPageCache().get("onlyView"));
        @SuppressWarnings("unchecked")
        List<ComboItem> decisions = (List<ComboItem>) view.getControlProperty("combo_decision", "comboItems");
        // The handler gets two decisions, and the default one is the approval.
        assertEquals(2, decisions.size());
        assertEquals("Agree_and_consent_and_approve", view.getModel().getValue("combo_decision"));

        // Opened as 302, the same task is view only and offers no decisions; 301 is set back
        // before the checks so later tests run as the handler.
        RequestContext.get().setUserId("302");
        FormView other = ApprovalTasks.openPC(3100L);
        RequestContext.get().setUserId("301");
        assertEquals("true", other.getPageCache().get("onlyView"));
        assertNull(other.getControlProperty("combo_decision", "comboItems"));

        // No task 3199 exists, so the page shows a message and hides its toolbar.
        FormView missing = ApprovalTasks.openPC(3199L);
        assertEquals("任务不存在，不能查看。", missing.getNoticeTexts(Notice.MESSAGE).get(0));
        assertEquals(Boolean.FALSE, missing.getControlProperty("toolbarap", "visible"));
    }

    @Test
    void choosingADecisionShowsTheNodesItLeadsTo() {
        ApprovalTasks.task(PROC_DEF, 3200L);
        FormView view = ApprovalTasks.openPC(3200L);
        // the default approval shows the guide until the user asks for the next nodes
        assertEquals(Boolean.TRUE, view.getControlProperty("click_show_nextnode_panel", "visible"));

        // Asking for the next nodes hides the guide and fills one row per node, with Finance
        // first.
        view.fireClick("click_show_nextnode_label");
        assertEquals(Boolean.FALSE, view.getControlProperty("click_show_nextnode_panel", "visible"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity_nextnode"));
        assertEquals("Finance", view.getModel().getValue("textfield_nextnode", 0));
    }

    @Test
    void approvingRecordsTheDecisionEndsTheTaskAndClosesThePageUnlessTheTaskIsSuspended() {
        ApprovalTasks.task(PROC_DEF, 3300L);
        FormView view = ApprovalTasks.openPC(3300L);
        view.getModel().setValue("msg_approval", new LocaleString("fine"));

        // The default decision value joins its parts with "_and_"; its "consent" and "approve" end
        // up as the result number and the decision type.
        view.fireClick("btnsubmit_approval");

        DynamicObject[] comments = comments(3300L);
        assertEquals(1, comments.length);
        assertEquals("consent", comments[0].getString("resultnumber"));
        assertEquals("approve", comments[0].getString("decisiontype"));
        assertEquals("fine", comments[0].getLocaleString("message").getLocaleValue());
        // The task row is gone once the approval is submitted, and the page closes.
        assertNull(load("wf_task", 3300L));
        assertTrue(view.isClosed());

        // a task suspended by hand is not submitted
        ApprovalTasks.task(PROC_DEF, 3310L);
        DynamicObject task = load("wf_task", 3310L);
        // Suspension state "3" makes the page refuse to submit, with an error notice and no
        // comment stored.
        task.set("suspensionstate", "3");
        SaveServiceHelper.save(new DynamicObject[] { task });
        FormView suspended = ApprovalTasks.openPC(3310L);
        suspended.fireClick("btnsubmit_approval");
        assertEquals("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", suspended.getNoticeTexts(Notice.ERROR).get(0));
        assertEquals(0, comments(3310L).length);
    }

    @Test
    void rejectingRecordsTheRejectionUnlessAnotherBranchOfTheForkRejectedFirst() {
        // The cached process of definition 3900, changed in place so the page sees the fork models
        // put into it below.
        Process process = ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
            .getProcessEngineConfiguration()).getProcessDefinitionCache().get(PROC_DEF);
        ApprovalTasks.task(PROC_DEF, 3400L);
        FormView forked = ApprovalTasks.openPC(3400L);
        // Puts audit1 and audit3 inside forks of the cached process and stores a rejection at
        // audit3 in instance 3401, so another branch has already rejected.
        process.getForkJoinModels().put("audit1", new NodeForkJoinModel("fork$1", "fork", null));
        process.getForkJoinModels().put("audit3", new NodeForkJoinModel("fork$2", "fork", null));
        save("wf_hicomment", "processinstanceid", 3401L, "activityid", "audit3", "decisiontype", "reject");
        forked.getModel().setValue("combo_decision", "Send back_and_reject_and_reject");
        forked.fireClick("btnsubmit_approval");
        assertEquals("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。", forked.getNoticeTexts(Notice.TIP).get(0));
        assertEquals(0, comments(3400L).length);

        ApprovalTasks.task(PROC_DEF, 3500L);
        // the claim went through Finance before, the node it is sent back to
        save("wf_hiactinst", "processinstanceid", 3501L, "activityid", "audit2");
        FormView view = ApprovalTasks.openPC(3500L);
        // Here the send-back is stored as a reject with its opinion, and the task row is removed.
        view.getModel().setValue("combo_decision", "Send back_and_reject_and_reject");
        view.getModel().setValue("msg_approval", new LocaleString("missing receipt"));
        view.fireClick("btnsubmit_approval");
        DynamicObject[] comments = comments(3500L);
        assertEquals("reject", comments[0].getString("decisiontype"));
        assertEquals("missing receipt", comments[0].getLocaleString("message").getLocaleValue());
        assertNull(load("wf_task", 3500L));
    }

    @Test
    void transferringHandsTheTaskToTheChosenUser() {
        ApprovalTasks.task(PROC_DEF, 3600L);
        FormView view = ApprovalTasks.openPC(3600L);
        view.fireClick("imageap_showtransferpage");
        // Index 1 is used because the task's bill is the first shown form; the user picker is a
        // bos_listf7 list.
        ListShowParameter users = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("bos_listf7", users.getFormId());

        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(302L));
        // The picker's callback hands back user 302; the participant row then ties 302 to the
        // task, with 301 as owner and the transfer opinion.
        view.fireClosedCallBack("showTransferPage", chosen);
        view.getModel().setValue("msg_transfer", new LocaleString("please check"));
        view.fireClick("btnsubmit_transfer");

        DynamicObject link = BusinessDataServiceHelper.loadSingle("wf_participant", "userid,ownerid,transferopinion",
            new QFilter[] { new QFilter("taskid", "=", 3600L) });
        assertEquals(302L, link.getLong("userid"));
        assertEquals(301L, link.getLong("ownerid"));
        assertEquals("please check", link.getLocaleString("transferopinion").getLocaleValue());
        assertTrue(view.isClosed());
    }

    @SuppressWarnings("unchecked")
    @Test
    void theHandlerRejectsToTheNodeHeChoseAndOpensTheChooserOfTheNextHandlers() {
        // the handler of the node may name the handlers of the next nodes: "Finance" or "Audit"
        String graph = ApprovalTasks.GRAPH.replace("\"number\":\"N1\",", "\"number\":\"N1\",\"allowNextPersonSettingModel\":"
            + "{\"allowNextPersonWhenMatch\":true,\"allowNextPersonSetting\":{\"allowNextPersonScene\":\"only\","
            + "\"allowNextPersonWayAssign\":\"allow\"}},").replace("\"EndEvent\"},\"properties\":{\"name\":\"End\"",
            "\"AuditTask\"},\"properties\":{\"name\":\"Audit\"");
        // The replaced graph is stored as its own resource and as definition 3901 with key
        // expense2; its end node is now an AuditTask named Audit.
        save("wf_processdefinition", "id", PROC_DEF + 1, "key", "expense2",
            "resourceid", save("wf_resource", "data", graph).getPkValue());
        ApprovalTasks.task(PROC_DEF + 1, 3700L);
        // the claim went through Finance and Audit before, the nodes it may be sent back to
        save("wf_hiactinst", "processinstanceid", 3701L, "activityid", "audit2");
        save("wf_hiactinst", "processinstanceid", 3701L, "activityid", "end");
        FormView view = ApprovalTasks.openPC(3700L);
        // The handler chooser is a multi-select wf_tasknodehandlerlistf7 list that gets the task
        // id as text.
        view.fireClick("imageap_showchoosepage");
        ListShowParameter chooser = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("wf_tasknodehandlerlistf7", chooser.getFormId());
        assertEquals("3700", chooser.getCustomParam("taskid"));
        assertTrue(chooser.isMultiSelect());

        // After the send-back is chosen, rejectstatus opens wf_approvalpagereject with the nodes
        // the task may go back to, as nextNodeDataList.
        view.getModel().setValue("combo_decision", "Send back_and_reject_and_reject");
        view.fireClick("rejectstatus");
        FormShowParameter nodes = view.getShownForms().get(2);
        assertEquals("wf_approvalpagereject", nodes.getFormId());
        Map<String, Object> node = ((List<Map<String, Object>>) nodes.getCustomParam("nextNodeDataList")).get(0);
        // The first node is handed back as the choice; after submitting, the node id passed on for
        // task 3700 must be that node's nextNodeValue.
        view.fireClosedCallBack("wf_approvalpagereject", Map.of("nextNodeMapList", node, "auditNumber", "reject"));
        view.getModel().setValue("msg_approval", new LocaleString("back to you"));
        view.fireClick("btnsubmit_approval");
        assertEquals("reject", comments(3700L)[0].getString("decisiontype"));
        assertEquals(node.get("nextNodeValue"), ApprovalTasks.handedOn(3700L, "nextNodeId"));
    }

    @Test
    void aBillEmbeddedAsAPlainFormOpensUnderItsOwnId() {
        ApprovalTasks.task(PROC_DEF, 3800L);
        TaskHandleContext context = new TaskHandleContext();
        // A context as if the bill existed and the task were opened on PC to handle, not only to
        // view.
        context.setTask(new TaskEntityImpl(load("wf_task", 3800L)));
        context.setBillExist(true);
        context.setPCShow(true);
        context.setOnlyView(false);
        // For both audit and user nodes, "er_expense&dfm" gives a FormShowParameter of exactly
        // that class, whose form id is the part before "&".
        for (String nodeType : new String[] { ShowForm.NODETYPE_AUDIT, ShowForm.NODETYPE_USER }) {
            ShowFormResult result = new ShowForm(context, nodeType, "er_expense&dfm").setPageCache(new PageCache())
                .setParameterType("toHandle").build();
            assertTrue(result.isSuccess());
            assertEquals(FormShowParameter.class, result.getParameter().getClass());
            assertEquals("er_expense", result.getParameter().getFormId());
        }
    }
}
