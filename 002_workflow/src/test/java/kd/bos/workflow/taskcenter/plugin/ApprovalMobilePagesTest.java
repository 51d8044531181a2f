/*
 * Tests the mobile approval pages, wf_approvalpagemobile_bac and the older wf_approvalpage_mob, on
 * process definition 4900, which is built once by ApprovalTasks.setUp. Each test makes a task with
 * ApprovalTasks.task and opens the page through ApprovalTasks.openMobile. A click shows a
 * follow-up deal or opinion page, and the test opens that page itself from the last shown
 * parameter with FormHost.open. Results are read back from wf_hicomment, wf_taskhandlelog,
 * msg_message, wf_operationlog and wf_participant. Tests that switch the current user set it back
 * to 301 afterwards.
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

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

class ApprovalMobilePagesTest {

    /**
     * The process definition that ApprovalTasks.setUp builds and that most tasks belong to.
     */
    private static final long PROC_DEF = 4900L;

    @BeforeAll
    static void process() {
        ApprovalTasks.setUp(PROC_DEF);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> barItems(FormView view) {
        // The mobile toolbar's items, each a map with at least a "key".
        return (List<Map<String, Object>>) view.getControlProperty("mtoolbarap", "items");
    }

    private static FormShowParameter lastShown(FormView view) {
        // Shown forms pile up, so the newest is the page that the last click opened.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void theMobilePageOffersTheDecisionsAndADecisionIsSubmittedOnItsDealPage() {
        ApprovalTasks.task(PROC_DEF, 4100L);
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4100L);

        assertTrue(view.getNoticeTexts(Notice.ERR_MESSAGE).isEmpty());
        List<Map<String, Object>> items = barItems(view);
        // On this page the decisions start at index 1; on the older page they start at index 0.
        assertEquals("consent", items.get(1).get("key"));
        assertEquals("reject", items.get(2).get("key"));

        view.fireClick("consent");
        FormShowParameter dealParameter = lastShown(view);
        // Tapping a decision does not record it; it opens the deal page with the decision number
        // as auditNumber.
        assertEquals("wf_approvaldealpagemobile", dealParameter.getFormId());
        assertEquals("consent", dealParameter.getCustomParam("auditNumber"));

        // Submitting from the deal page writes the comment with the decision and message, and
        // removes task 4100.
        FormView deal = (FormView) FormHost.open(dealParameter);
        deal.getModel().setValue("approvalmsg", "ok");
        deal.fireClick("mbaritemap_submit");
        DynamicObject comment = BusinessDataServiceHelper.loadSingle("wf_hicomment", "resultnumber,message",
            new QFilter[] { new QFilter("taskid", "=", 4100L) });
        assertEquals("consent", comment.getString("resultnumber"));
        assertEquals("ok", comment.getLocaleString("message").getLocaleValue());
        assertNull(load("wf_task", 4100L));
    }

    @Test
    void theNextHandlersAreChosenOnThePhoneFromTheNextNodesRange() {
        // Manager's handler may name the users of Finance (the one node past the gateway) from its range
        String graph = ApprovalTasks.GRAPH.replace("\"number\":\"N1\",", "\"number\":\"N1\","
            + "\"allowNextPersonSettingModel\":{\"allowNextPersonWhenMatch\":true,\"allowNextPersonSetting\":"
            + "{\"allowNextPersonScene\":\"only\",\"allowNextPersonWayAssign\":\"allow\"}},")
            .replace(",{\"resourceId\":\"f3\"}", "")
            .replace("{\"name\":\"Finance\"}", "{\"name\":\"Finance\",\"participant\":{\"personRangeOpen\":true,"
            + "\"personRange\":[302,303],\"mustPerson\":[303],\"blackPerson\":[301]}}");
        // The edited graph is saved as a new resource whose key becomes the resourceid of
        // definition 4901.
        save("wf_processdefinition", "id", 4901L, "key", "expense", "resourceid",
            save("wf_resource", "data", graph).getPkValue());
        ApprovalTasks.task(4901L, 4600L);
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4600L);
        view.fireClick("consent");
        FormView deal = (FormView) FormHost.open(lastShown(view));
        // The next-node grid is shown and row 0 is focused before the change-person click, which
        // acts on the focused row.
        deal.fireClick("show");
        ((AbstractGrid) deal.getControl("entryentity_nextnode_mob")).getEntryState().setFocusRow(0);
        deal.fireClick("imageap_changeperson");

        ListShowParameter users = (ListShowParameter) lastShown(deal);
        // The user picker is filtered to the range 302 and 303 minus the black-listed 301, and the
        // must person 303 is preselected.
        assertEquals("[id in [302, 303], id not in [301]]", users.getListFilterParameter().getQFilters().toString());
        assertEquals(List.of(303L), List.of(users.getListSelectedRowCollection().getPrimaryKeyValues()));
    }

    @Test
    void circulatingOnThePhoneSendsTheTaskToTheChosenUsers() {
        ApprovalTasks.task(PROC_DEF, 4200L);
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4200L);
        // The user picker closes with user 302, and the deal page opens in circulation mode.
        view.fireItemClick("mbaritem_more", "btncirculation");
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(302L));
        view.fireClosedCallBack("showUserF7PageFromMain", chosen);
        FormShowParameter dealParameter = lastShown(view);
        assertEquals("audittype_circulation", dealParameter.getCustomParam("auditType"));

        FormView deal = (FormView) FormHost.open(dealParameter);
        // The log records circulation to 302 with the default opinion "请参阅。", since none was
        // entered, and the deal page closes.
        deal.fireClick("mbaritemap_circulation");

        assertTrue(deal.getNoticeTexts(Notice.ERR_MESSAGE).isEmpty());
        DynamicObject log = BusinessDataServiceHelper.loadSingle("wf_taskhandlelog", "assigneeid,type,opinion",
            new QFilter[] { new QFilter("taskid", "=", 4200L) });
        assertEquals("circulation", log.getString("type"));
        assertEquals(302L, log.getLong("assigneeid"));
        assertEquals("请参阅。", log.getLocaleString("opinion").getLocaleValue());
        assertEquals("传阅成功。", deal.getNoticeTexts(Notice.SUCCESS).get(0));
        assertTrue(deal.isClosed());
    }

    @Test
    void theOlderMobilePageOffersTheDecisionsToo() {
        // The third argument is the page the task opens in, here the older mobile page.
        ApprovalTasks.task(PROC_DEF, 4300L, "wf_approvalpage_mob");
        FormView view = ApprovalTasks.openMobile("wf_approvalpage_mob", 4300L);

        assertTrue(view.getNotices().isEmpty());
        List<Map<String, Object>> items = barItems(view);
        assertEquals("consent", items.get(0).get("key"));
        assertEquals("reject", items.get(1).get("key"));
        // The older page shows the bill itself first: entity er_expense with primary key 4302, the
        // task id plus 2.
        MobileBillShowParameter bill = (MobileBillShowParameter) view.getShownForms().get(0);
        assertEquals("er_expense", bill.getFormId());
        assertEquals("4302", String.valueOf(bill.getPkId()));
    }

    @Test
    void theApplicantRemindsTheHandlersOfTheRunningTaskFromThePhone() {
        ApprovalTasks.task(PROC_DEF, 4400L);
        // Cid opens her claim from the bills she applied for
        RequestContext.get().setUserId("303");
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4400L, "dynnApply");
        // The reminder asks for confirmation first; agreeing opens the deal page in reminder mode,
        // listing the handler and the node.
        view.fireClick("btnreminder");
        view.fireConfirmCallBack("btnreminder", MessageBoxResult.Yes);
        FormShowParameter dealParameter = lastShown(view);
        assertEquals("audittype_reminder", dealParameter.getCustomParam("auditType"));

        FormView deal = (FormView) FormHost.open(dealParameter);
        assertEquals("Ann", deal.getModel().getValue("userfield_reminder", 0));
        assertEquals("Manager", deal.getModel().getValue("nodename_reminder", 0));
        deal.fireClick("mbaritemap_reminder");
        // The current user goes back to 301 before the assertions, which do not depend on it.
        RequestContext.get().setUserId("301");

        // The reminder message goes to handler 301 with the applicant's name and the default
        // opinion text.
        DynamicObject message = BusinessDataServiceHelper.loadSingle("msg_message", "receiverid,content",
            new QFilter[] { new QFilter("bizdataid", "=", 4400L), new QFilter("biztype", "=", "reminders") });
        assertEquals(301L, message.getLong("receiverid"));
        assertEquals("申请人：Cid <br>意见：您好，事情紧急，请尽快处理，谢谢。",
            message.getLocaleString("content").getLocaleValue());
        DynamicObject log = BusinessDataServiceHelper.loadSingle("wf_operationlog", "type,ownerid,assigneeid",
            new QFilter[] { new QFilter("taskid", "=", 4400L) });
        assertEquals("reminders", log.getString("type"));
        assertEquals(303L, log.getLong("ownerid"));
        // The operation log keeps the owner 303 as a number but the assignee as the string "301".
        assertEquals("301", log.getString("assigneeid"));
        assertEquals("催办成功：Ann", deal.getNoticeTexts(Notice.SUCCESS).get(0));
        assertTrue(deal.isClosed());
    }

    @Test
    void nobodyIsRemindedOfAnEndedProcessByAStrangerOrOfAnotherTask() {
        ApprovalTasks.task(PROC_DEF, 4500L);
        RequestContext.get().setUserId("302");
        // User 302 neither takes part in the task nor started it, so the query is refused with a
        // message.
        Map<String, Object> stranger = ApprovalPluginUtil.showTaskReminderResult(4501L, null, "query");
        RequestContext.get().setUserId("303");
        // Instance 4599 does not exist, so there is nothing to remind.
        Map<String, Object> ended = ApprovalPluginUtil.showTaskReminderResult(4599L, null, "query");
        // Naming a task other than 4500 leaves no one to remind; naming 4500 returns it under
        // displayTask with its handler's name.
        Map<String, Object> otherTask = ApprovalPluginUtil.showTaskReminderResult(4501L, null, "query", 4599L);
        Map<String, Object> thisTask = ApprovalPluginUtil.showTaskReminderResult(4501L, null, "query", 4500L);
        RequestContext.get().setUserId("301");

        assertEquals("您不是当前任务的参与人或者发起人，无法催办任务", stranger.get("message"));
        assertEquals("流程实例不存在或者已经结束，无法催办。", ended.get("message"));
        assertEquals("没有可催办的人员。", otherTask.get("message"));
        assertEquals(List.of(4500L), thisTask.get("displayTask"));
        assertEquals("Ann", thisTask.get("validUserName"));
    }

    @Test
    void onTheDealPageTheHandlerRejectsOrHandsTheTaskToAnotherUser() {
        ApprovalTasks.task(PROC_DEF, 4600L);
        // A history activity at audit2 on instance 4601 makes Finance a node the rejection can go
        // back to.
        save("wf_hiactinst", "processinstanceid", 4601L, "activityid", "audit2");
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4600L);
        view.fireClick("reject");
        FormView deal = (FormView) FormHost.open(lastShown(view));
        assertEquals("Finance", deal.getModel().getValue("name_reject", 0));
        deal.getModel().setValue("approvalmsg", "missing receipt");
        deal.fireClick("mbaritemap_reject");
        DynamicObject comment = BusinessDataServiceHelper.loadSingle("wf_hicomment", "decisiontype,message",
            new QFilter[] { new QFilter("taskid", "=", 4600L) });
        // The rejection is recorded, and the task is handed on with nextNodeId audit2.
        assertEquals("reject", comment.getString("decisiontype"));
        assertEquals("audit2", ApprovalTasks.handedOn(4600L, "nextNodeId"));

        ApprovalTasks.task(PROC_DEF, 4700L);
        DynamicObject task = load("wf_task", 4700L);
        // The task's control JSON turns on transfer before the page opens.
        task.set("control", "{\"transfer\":true}");
        SaveServiceHelper.save(new DynamicObject[] { task });
        view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4700L);
        view.fireItemClick("mbaritem_more", "btntransfer");
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(302L));
        // Choosing user 302 opens the deal page naming the new handler; submitting makes 302 the
        // participant, with 301 as owner.
        view.fireClosedCallBack("showUserF7PageFromMain", chosen);
        deal = (FormView) FormHost.open(lastShown(view));
        assertEquals("Bob", deal.getModel().getValue("username_transfer", 0));
        deal.getModel().setValue("approvalmsg", "please check");
        deal.fireClick("mbaritemap_transfer");
        DynamicObject link = BusinessDataServiceHelper.loadSingle("wf_participant", "userid,ownerid",
            new QFilter[] { new QFilter("taskid", "=", 4700L) });
        assertEquals(302L, link.getLong("userid"));
        assertEquals(301L, link.getLong("ownerid"));
    }

    @Test
    void onTheOlderPageTheHandlerTapsADecisionEntersHisOpinionAndSubmitsIt() {
        ApprovalTasks.task(PROC_DEF, 4800L, "wf_approvalpage_mob");
        FormView view = ApprovalTasks.openMobile("wf_approvalpage_mob", 4800L);
        // On the older page a decision opens the opinion page, and submitting there records the
        // decision and removes the task.
        view.fireClick("consent");
        assertEquals("wf_approvalopiniondet_mob", lastShown(view).getFormId());
        FormView opinion = (FormView) FormHost.open(lastShown(view));
        opinion.getModel().setValue("approvalmsg", "fine");
        opinion.fireClick("mbaritemap_submit");

        DynamicObject comment = BusinessDataServiceHelper.loadSingle("wf_hicomment", "resultnumber,message",
            new QFilter[] { new QFilter("taskid", "=", 4800L) });
        assertEquals("consent", comment.getString("resultnumber"));
        assertEquals("fine", comment.getLocaleString("message").getLocaleValue());
        assertNull(load("wf_task", 4800L));
    }
}
