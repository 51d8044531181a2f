/*
 * Tests the user-designed approval pages: the float page and the tile page, each opened together
 * with UDExtensionPlugin. process() deploys definition 4901, a copy of 4900 whose approval node
 * rejects dynamically back to audit1. task() makes a task on 4901 and sets the page it opens in.
 * Each test opens a page as the task centre would and drives decisions, transfers, sensitive-field
 * checks, next-handler choices and the discussion action. The checks cover recorded comments,
 * tasks that are gone, shown forms, notices, page-cache flags and control properties.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

/**
 * The approval pages of user-designed layouts: the float page (decisions as toolbar buttons) and
 * the tile page (decisions as radios), each with its whole-page plugin and an extension plugin.
 */
class ApprovalPageUDTest {

    /**
     * Base definition built by ApprovalTasks.setUp; the tests use PROC_DEF + 1.
     */
    private static final long PROC_DEF = 4900L;
    private static final String FLOAT = "wf_approvalpage_float";
    private static final String TILE = "wf_approvalpage_tile";

    @BeforeAll
    static void process() {
        ApprovalTasks.setUp(PROC_DEF);
        // the approval node rejects dynamically, back to a node of the user's choice: itself
        String graph = ApprovalTasks.GRAPH.replace("\"number\":\"N1\",", "\"number\":\"N1\",\"dynamicReject\":true,")
            .replace("\"auditType\":\"reject\"}",
                "\"auditType\":\"reject\",\"rejectOptions\":[{\"itemId\":\"audit1\",\"name\":\"Manager\"}]}");
        save("wf_processdefinition", "id", PROC_DEF + 1, "key", "expense2",
            "resourceid", save("wf_resource", "data", graph).getPkValue());
    }

    /** A claim whose task opens in the form, to be handled by Ann. */
    private static void task(String formId, long taskId) {
        // The task is set to open in the given form before any page reads it.
        ApprovalTasks.task(PROC_DEF + 1, taskId);
        DynamicObject task = load("wf_task", taskId);
        task.set("processingpage", formId);
        SaveServiceHelper.save(new DynamicObject[] { task });
    }

    /** The form opened for the task as the task centre opens it, with the extension plugin. */
    private static FormView open(String formId, long taskId, String type) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("taskId", taskId);
        parameter.setCustomParam("type", type);
        // The extension plugin is added by class name to each page opened here.
        parameter.addCustPlugin(UDExtensionPlugin.class.getName());
        return (FormView) FormHost.open(parameter);
    }

    private static FormView openTask(String formId, long taskId) {
        task(formId, taskId);
        return open(formId, taskId, "toHandle");
    }

    private static DynamicObject[] comments(long taskId) {
        // The stored comments of the task, used to show that a decision was or was not recorded.
        return BusinessDataServiceHelper.load("wf_hicomment", "resultnumber,decisiontype,message",
            new QFilter[] { new QFilter("taskid", "=", taskId) });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(FormView view, String toolbar) {
        return (List<Map<String, Object>>) view.getControlProperty(toolbar, "items");
    }

    @Test
    void theFloatPageShowsTheBillTheDecisionsAsButtonsTheRecordAndTheNextNodesOnRequest() {
        FormView view = openTask(FLOAT, 4100L);

        assertTrue(view.getNotices().isEmpty());
        // The bill is the first shown form, embedded in flexpanel_quotepage, with primary key 4102
        // (task id plus 2).
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("er_expense", bill.getFormId());
        assertEquals("4102", String.valueOf(bill.getPkId()));
        assertEquals("flexpanel_quotepage", bill.getOpenStyle().getTargetKey());
        assertEquals("consent", items(view, "approvaldecisiontoolbar").get(0).get("key"));
        assertEquals("reject", items(view, "approvaldecisiontoolbar").get(1).get("key"));
        assertNotNull(((ApprovalRecord) view.getControl("approvalrecordap")).getArData());
        // The page cache carries this flag as "true" after opening a task to handle.
        assertEquals("true", view.getPageCache().get("told_afterCreatNewDataForApprovalCustomEvent"));

        // the next nodes of the approval show once asked for
        assertEquals(Boolean.TRUE, view.getControlProperty("show_next_node_lable", "visible"));
        // The next nodes are filled only once the label is clicked.
        view.fireClick("show_next_node_lable");
        assertEquals("FinanceEnd", view.getModel().getValue("nextnode"));
    }

    @Test
    void approvingOnTheFloatPageAsksAboutTheMissingHandlerThenRecordsTheDecisionUnlessAPluginCancels() {
        FormView view = openTask(FLOAT, 4200L);
        view.getModel().setValue("msg_approval", new LocaleString("fine"));
        // Finance has no participant, so approving first asks whether to go on, and nothing is
        // recorded yet.
        view.fireItemClick("approvaldecisiontoolbar", "consent");
        assertEquals("节点Finance缺少参与人，是否继续提交？\n", view.getNoticeTexts(Notice.CONFIRM).get(0));
        assertEquals(0, comments(4200L).length);

        // Agreeing under confirmTips records the approval with its message, removes the task and
        // closes the page.
        view.fireConfirmCallBack("confirmTips", MessageBoxResult.Yes);
        DynamicObject[] comments = comments(4200L);
        assertEquals("consent", comments[0].getString("resultnumber"));
        assertEquals("approve", comments[0].getString("decisiontype"));
        assertEquals("fine", comments[0].getLocaleString("message").getLocaleValue());
        assertNull(load("wf_task", 4200L));
        assertTrue(view.isClosed());

        FormView cancelled = openTask(FLOAT, 4210L);
        // A cancelSubmit value in the page cache stops the decision: its text becomes an error,
        // nothing is recorded and the page stays open.
        cancelled.getPageCache().put("cancelSubmit", "the receipt is missing");
        cancelled.getModel().setValue("msg_approval", new LocaleString("fine"));
        cancelled.fireItemClick("approvaldecisiontoolbar", "consent");
        assertEquals("the receipt is missing", cancelled.getNoticeTexts(Notice.ERROR).get(0));
        assertEquals(0, comments(4210L).length);
        assertFalse(cancelled.isClosed());
    }

    @Test
    void theTilePageOffersTheDecisionsAsRadiosAndRejectsBackToTheChosenNode() {
        FormView view = openTask(TILE, 4300L);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> radios = (List<Map<String, Object>>) view
            .getControlProperty("decisionflexpanelap", "items");
        assertEquals("consent", radios.get(0).get("key"));
        assertEquals("reject", radios.get(1).get("key"));
        // The tile page preselects the first decision, consent.
        assertEquals("consent", view.getModel().getValue("designradiogroupfield"));
        view.fireClick("show_next_node_user");
        assertEquals("Finance", view.getModel().getValue("textfield_nextnode", 0));

        // Choosing reject fills the back-to combo from rejectOptions and preselects audit1.
        view.getModel().setValue("designradiogroupfield", "reject");
        @SuppressWarnings("unchecked")
        List<ComboItem> backTo = (List<ComboItem>) view.getControlProperty("backtocombofield", "comboItems");
        assertEquals("Manager", backTo.get(0).getCaption().getLocaleValue());
        assertEquals("audit1", view.getModel().getValue("backtocombofield"));

        // a dynamic rejection needs the node to go back to
        view.getModel().setValue("backtocombofield", "");
        view.fireClick("submit_button");
        assertEquals("请选择“驳回节点”，若无可选节点，请联系流程管理员修改流程。", view.getNoticeTexts(Notice.ERROR).get(0));

        view.getModel().setValue("backtocombofield", "audit1");
        view.getModel().setValue("msg_approval", new LocaleString("no receipt"));
        view.fireClick("submit_button");
        DynamicObject[] comments = comments(4300L);
        assertEquals("reject", comments[0].getString("decisiontype"));
        assertEquals("no receipt", comments[0].getLocaleString("message").getLocaleValue());
        assertTrue(view.isClosed());
    }

    @Test
    void theWholePageHandsTheTaskOverThroughTheTransferFormAndClosesWhenItSucceeded() {
        FormView view = openTask(FLOAT, 4400L);
        view.fireItemClick("toolbarap1", "tasktransfer");
        // Index 1, because the bill is form 0; the task ids are passed as a list.
        FormShowParameter transfer = view.getShownForms().get(1);
        assertEquals("wf_transfertohandletask", transfer.getFormId());
        assertEquals(List.of(4400L), transfer.getCustomParam("taskIds"));

        // A "details" entry in the returned map is shown as an error and the page stays open; an
        // empty map closes it.
        Map<String, String> failed = new HashMap<>();
        failed.put("details", "Bob may not take it");
        view.fireClosedCallBack("tasktransfercallback", failed);
        assertEquals("Bob may not take it", view.getNoticeTexts(Notice.ERROR).get(0));
        assertFalse(view.isClosed());

        view.fireClosedCallBack("tasktransfercallback", new HashMap<String, String>());
        assertTrue(view.isClosed());
    }

    @Test
    void aHandledTaskAndACoordinatedTaskOpenTheirOwnViews() {
        task(FLOAT, 4500L);
        FormView handled = open(FLOAT, 4500L, "handled");
        assertEquals("true", handled.getPageCache().get("told_afterCreatNewDataForHandledCustomEvent"));
        // The handled view hides the tile panel and has no decision items, though it still shows
        // the bill.
        assertEquals(Boolean.FALSE, handled.getControlProperty("flexpanel_tileapproval", "visible"));
        assertEquals("er_expense", handled.getShownForms().get(0).getFormId());
        assertNull(handled.getControlProperty("approvaldecisiontoolbar", "items"));

        // Bob was asked to coordinate the task
        task(FLOAT, 4600L);
        // Coordination by user 302, with an opinion that the coordinate view shows.
        save("wf_participant", "taskid", 4600L, "processinstanceid", 4601L, "type", "coordinate", "userid", 302L,
            "transferopinion", new LocaleString("please check the hotel bill"));
        // The page is built at open, so switching back to 301 right afterwards leaves the
        // coordinated view intact.
        RequestContext.get().setUserId("302");
        FormView coordinated = open(FLOAT, 4600L, "toHandle");
        RequestContext.get().setUserId("301");
        assertEquals("true", coordinated.getPageCache().get("told_afterCreatNewDataForCoordinateCustomEvent"));
        assertEquals("please check the hotel bill", String.valueOf(coordinated.getModel().getValue("content_coordinate")));
        assertEquals(Boolean.FALSE, coordinated.getControlProperty("approvaldecisiontoolbar", "visible"));
        assertEquals(Boolean.FALSE, coordinated.getControlProperty("btnco_transfer", "visible"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void approvingAfterASensitiveFieldOfTheBillChangedShowsTheChangeBeforeTheDecisionIsRecorded() {
        // Sensitive-change checking is switched on, with amount as the watched field of
        // er_expense.
        save("wf_confcenter", "key", "workflow.sensitiveChangeSwitch", "value", "true");
        save("wf_confcenter", "key", "workflow.sensitiveFields.er_expense", "value", "amount");
        // the page names the bill by its table
        DynamicObject meta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "number",
            new QFilter[] { new QFilter("number", "=", "er_expense") });
        // The page finds the bill by its table alias, so the metadata gets one.
        meta.set("alias", "t_er_expense");
        SaveServiceHelper.save(new DynamicObject[] { meta });
        task(FLOAT, 4700L);
        // The stored amount is 100, and the embedded bill page below changes it to 150.
        DynamicObject claim = load("er_expense", 4702L);
        claim.set("amount", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] { claim });
        FormView view = open(FLOAT, 4700L, "toHandle");
        view.getView(view.getPageCache().get("billPageId")).getModel().setValue("amount", new BigDecimal("150"));

        view.getModel().setValue("msg_approval", new LocaleString("fine"));
        view.fireItemClick("approvaldecisiontoolbar", "consent");
        // Approving first shows the change form; its JSON lists amount going from 100 to 150,
        // under the key sensitivefield_<bill id>_<node id>.
        FormShowParameter change = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("wf_sensitivfiledchange", change.getFormId());
        String json = (String) change.getCustomParam("sensitivefieldinfo");
        Map<String, Object> info = SerializationUtils.fromJsonString(json, Map.class);
        Map<String, Object> field = ((List<Map<String, Object>>) info.get("changedFields")).get(0);
        assertEquals("amount", field.get("key"));
        assertEquals(100, ((Number) field.get("oldValue")).intValue());
        assertEquals(150, ((Number) field.get("newValue")).intValue());
        assertEquals("sensitivefield_4702_audit1", ((Map<String, Object>) info.get("params")).get("changkey"));
        assertEquals(0, comments(4700L).length);

        // the approver has seen the change
        view.fireClosedCallBack("WfSensitiveCallBackFlag", Map.of("sensitivefieldinfo", json));
        view.fireConfirmCallBack("confirmTips", MessageBoxResult.Yes);
        assertEquals("consent", comments(4700L)[0].getString("resultnumber"));
    }

    @Test
    void theNextHandlersChosenOnTheFloatPageGoOnWithTheApprovalSubmittedOnce() {
        FormView view = openTask(FLOAT, 4800L);
        view.getModel().setValue("msg_approval", new LocaleString("fine"));
        view.fireItemClick("approvaldecisiontoolbar", "consent");
        // The single prompt is the missing-handler confirmation.
        assertEquals(1, view.getNoticeTexts(Notice.CONFIRM).size());

        // the handler names Bob for "Finance" in the chooser instead
        view.fireClosedCallBack("returnPersonCallBack", Map.of("selecteduser",
            new HashMap<>(Map.of("audit2", List.of("302"))), "defaultuser", Map.of("audit2", List.of())));
        assertEquals(1, view.getNoticeTexts(Notice.CONFIRM).size());
        assertEquals(1, comments(4800L).length);
        assertEquals("consent", comments(4800L)[0].getString("resultnumber"));
        assertEquals(List.of(Map.of("nodeId", "audit2", "userIds", "302")), SerializationUtils
            .fromJsonStringToList((String) ApprovalTasks.handedOn(4800L, "dynParticipant"), Map.class));
        assertTrue(view.isClosed());
    }

    @Test
    void theDiscussionGroupOfACountersignIsAboutTheBillAndTheTask() {
        // Ann and Dan countersign the claim
        task(TILE, 4900L);
        // Task 4900 is given parent task 4990.
        DynamicObject task = load("wf_task", 4900L);
        task.set("parenttaskid", 4990L);
        SaveServiceHelper.save(new DynamicObject[] { task });
        // User 304 has an open id; the other countersigner's task 4910 shares the same parent
        // task.
        save("bos_user", "id", 304L, "name", "Dan", "useropenid", "open-dan");
        save("wf_hiparticipant", "taskid", 4900L, "parenttaskid", 4990L, "type", "participant", "userid", 301L);
        save("wf_hiparticipant", "taskid", 4910L, "parenttaskid", 4990L, "type", "participant", "userid", 304L);
        FormView view = open(TILE, 4900L, "toHandle");

        // The click queues a client action whose arguments carry the bill id 4902 as business key,
        // the task id 4900, and only user 304's open id.
        view.fireClick("postdiscussions");
        Object[] call = view.getClientActions().getActions("callYZJApi").get(0);
        Map<?, ?> args = (Map<?, ?>) ((Map<?, ?>) ((Object[]) call[1])[0]).get("args");
        assertEquals("4902", args.get("businessKey"));
        assertEquals("4900", args.get("id"));
        assertArrayEquals(new String[] { "open-dan" }, (String[]) args.get("openIds"));
    }
}
