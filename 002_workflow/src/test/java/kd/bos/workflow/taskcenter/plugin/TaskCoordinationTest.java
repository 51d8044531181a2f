package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Coordinating a task: its handler asks users for their opinion, they reply with an opinion and
 * attachments, and a user who replied may withdraw the reply to reply again.
 */
class TaskCoordinationTest {

    /**
     * Handed to ApprovalTasks.setUp; the definition that allows coordination is saved as PROC_DEF
     * + 1 = 5901, and every test creates its task under 5901.
     */
    private static final long PROC_DEF = 5900L;

    @BeforeAll
    static void process() {
        // The nested save below writes the wf_resource row first so that its primary key can
        // become the definition's resourceid; String.replace leaves the graph unchanged if it does
        // not contain the N1 number text exactly as written.
        ApprovalTasks.setUp(PROC_DEF);
        // the approval node may be coordinated
        save("wf_processdefinition", "id", PROC_DEF + 1, "key", "expense2", "resourceid",
            save("wf_resource", "data", ApprovalTasks.GRAPH.replace("\"number\":\"N1\",",
                "\"number\":\"N1\",\"allowCoordinate\":true,")).getPkValue());
    }

    @BeforeEach
    void handler() {
        // Tests that act as user 302 or 303 switch the user themselves after seeding, so each one
        // begins as the user who asks.
        RequestContext.get().setUserId("301");
    }

    /**
     * Takes field and value pairs, one equality filter per pair, so ("taskid", 5100L, "type",
     * "coordinate") gives two filters; the count of arguments must be even or the loop indexes
     * past an array's end.
     */
    private static DynamicObject one(String entity, Object... filters) {
        QFilter[] qFilters = new QFilter[filters.length / 2];
        for (int i = 0; i < filters.length; i += 2) {
            qFilters[i / 2] = new QFilter((String) filters[i], "=", filters[i + 1]);
        }
        // Returns null when no row matches, which the tests use to assert that a row was removed,
        // and the first row when several match.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", qFilters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The service is looked up again on each call rather than kept in a field.
     */
    private static TaskService tasks() {
        return ServiceFactory.getService(WorkflowService.class).getTaskService();
    }

    /**
     * The newest form the view has shown, that is, the page the preceding click or callback
     * opened; with none shown, get(-1) throws.
     */
    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /**
     * User 301 picks user 302 from the user selector on the mobile page, then writes the question
     * on the page that opens and submits it.
     */
    @Test
    void theHandlerAsksAUserOnThePhoneWhoGetsAPartAndATodo() {
        ApprovalTasks.task(PROC_DEF + 1, 5100L);
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 5100L);
        // The callback id must be the one the page gives the user selector, or the page does not
        // take the chosen row.
        view.fireItemClick("mbaritem_more", "btncoordinate");
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(302L));
        view.fireClosedCallBack("showUserF7PageFromMain", chosen);

        // The picked user is not asked yet; the question page opened by the callback does the
        // asking when its button is clicked.
        FormView deal = (FormView) FormHost.open(lastShown(view));
        deal.getModel().setValue("approvalmsg", "is the hotel bill right?");
        deal.fireClick("mbaritemap_coordinate");

        // The notices go into the failure message so that a refused request shows its reason.
        assertTrue(deal.getNoticeTexts(Notice.ERROR).isEmpty(), deal.getNotices().toString());
        DynamicObject part = one("wf_participant", "taskid", 5100L, "type", "coordinate");
        assertEquals(302L, part.getLong("userid"));
        assertEquals(301L, part.getLong("ownerid"));
        assertEquals("is the hotel bill right?", part.getLocaleString("transferopinion").getLocaleValue());
        assertEquals(302L, one("wf_msg_message", "taskid", 5100L, "type", "todo").getLong("receiverid"));
        assertEquals(302L, one("wf_taskhandlelog", "taskid", 5100L, "type", "coordinate").getLong("assigneeid"));
        assertEquals("协办成功。", deal.getNoticeTexts(Notice.SUCCESS).get(0));
        assertTrue(deal.isClosed());
        // Bob gives his opinion, he does not handle the task
        assertEquals(1, tasks().queryApprovalRecord(5101L, "5102").get(0).getChildren().size());
    }

    @Test
    void theUserAskedRepliesOnThePCPageWithAnAttachmentAndHisPartAndTodoEnd() {
        ApprovalTasks.task(PROC_DEF + 1, 5200L);
        save("wf_participant", "taskid", 5200L, "processinstanceid", 5201L, "type", "coordinate", "userid", 302L,
            "ownerid", 301L, "transferopinion", new LocaleString("is the hotel bill right?"));
        save("wf_msg_message", "type", "todo", "taskid", 5200L, "receiverid", 302L);
        DynamicObject file = save("bd_attachment", "name", new LocaleString("hotel.pdf"));

        // The reply must come from the user the participant row names.
        RequestContext.get().setUserId("302");
        FormView view = ApprovalTasks.openPC(5200L);
        // The page shows the question from the participant row's transferopinion.
        assertEquals("is the hotel bill right?", String.valueOf(view.getModel().getValue("content_coordinate")));
        view.getModel().setValue("msg_taskcoordinate", new LocaleString("it is"));
        // One entry row is added, and both the attachment's id and the attachment itself are set
        // on row 0.
        view.getModel().batchCreateNewEntryRow("attachment_taskcoordinate", 1);
        view.getModel().setValue("fbasedataid_id", file.getPkValue(), 0);
        view.getModel().setValue("fbasedataid", file, 0);
        view.fireClick("btnsubmit_taskcoordinate");

        assertTrue(view.isClosed(), view.getNotices().toString());
        // The reply is found through groupid, which holds the task id as a string ("5200"), not
        // the number.
        DynamicObject reply = BusinessDataServiceHelper.loadSingle("wf_hicomment", "userid,message",
            new QFilter[] { new QFilter("groupid", "=", "5200"), new QFilter("type", "=", "coordinate") });
        assertEquals(302L, reply.getLong("userid"));
        assertEquals("it is", reply.getLocaleString("message").getLocaleValue());
        DynamicObject attachment = one("wf_hiattachment", "taskid", 5200L, "userid", 302L);
        assertEquals(file.getPkValue(), attachment.get("urlid"));
        assertEquals("hotel.pdf", attachment.getLocaleString("name").getLocaleValue());
        assertNull(one("wf_participant", "taskid", 5200L, "type", "coordinate"));
        assertNull(one("wf_msg_message", "taskid", 5200L, "receiverid", 302L));
    }

    /**
     * The coordination is seeded as finished: a history participant, a reply comment and an
     * attachment id 5390, with no active participant row.
     */
    @Test
    void aUserWhoRepliedWithdrawsOnThePhoneAndIsAskedAgainWithHisReplyAtHand() {
        ApprovalTasks.task(PROC_DEF + 1, 5300L);
        // Bob was asked by Ann and replied with an attachment
        save("wf_hiparticipant", "taskid", 5300L, "processinstanceid", 5301L, "type", "coordinate", "userid", 302L,
            "ownerid", 301L, "transferopinion", new LocaleString("is the hotel bill right?"));
        save("wf_hicomment", "taskid", 5300L, "groupid", "5300", "type", "coordinate", "userid", 302L, "message",
            new LocaleString("it is"));
        save("wf_hiattachment", "taskid", 5300L, "userid", 302L, "urlid", 5390L, "name", new LocaleString("hotel.pdf"));

        RequestContext.get().setUserId("302");
        // The handled view is opened through its own parameters, with type "handled" and isPCShow
        // "false", not with openMobile.
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("wf_approvalpagemobile_bac");
        parameter.setCustomParam("taskId", 5300L);
        parameter.setCustomParam("type", "handled");
        parameter.setCustomParam("isPCShow", "false");
        FormView handled = (FormView) FormHost.open(parameter);
        // The withdraw waits for confirmation, so nothing changes until the Yes answer comes back.
        handled.fireClick("btnwithdraw");
        handled.fireConfirmCallBack("btnwithdraw", MessageBoxResult.Yes);

        assertEquals("协办撤回成功。", handled.getNoticeTexts(Notice.SUCCESS).get(0), handled.getNotices().toString());
        DynamicObject part = one("wf_participant", "taskid", 5300L, "type", "coordinate");
        assertEquals(302L, part.getLong("userid"));
        assertEquals(301L, part.getLong("ownerid"));
        assertEquals(302L, one("wf_msg_message", "taskid", 5300L, "type", "todo").getLong("receiverid"));

        // Still user 302; the reply page is loaded with the withdrawn reply's message and its
        // attachment id 5390.
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 5300L);
        view.fireClick("mbaritem_coordinate");
        FormView reply = (FormView) FormHost.open(lastShown(view));
        assertEquals("it is", String.valueOf(reply.getModel().getValue("approvalmsg")));
        assertArrayEquals(new Object[] { 5390L }, (Object[]) reply.getModel().getValue("attachment"));
    }

    /**
     * User 302 replied once with attachment 5490 and is asked again, this time answering from the
     * float page.
     */
    @Test
    void aSecondReplyOnTheFloatPageReplacesTheFirstAndKeepsItsAttachments() {
        ApprovalTasks.task(PROC_DEF + 1, 5400L);
        // The task's processing page is switched to the float page before that page is opened.
        DynamicObject task = load("wf_task", 5400L);
        task.set("processingpage", "wf_approvalpage_float");
        SaveServiceHelper.save(new DynamicObject[] { task });
        // Bob replied with an attachment and is asked again
        save("wf_hicomment", "taskid", 5400L, "groupid", "5400", "type", "coordinate", "userid", 302L, "message",
            new LocaleString("it is"));
        save("wf_hiattachment", "taskid", 5400L, "userid", 302L, "urlid", 5490L, "name", new LocaleString("hotel.pdf"));
        save("wf_participant", "taskid", 5400L, "processinstanceid", 5401L, "type", "coordinate", "userid", 302L,
            "ownerid", 301L, "transferopinion", new LocaleString("and the taxi?"));

        RequestContext.get().setUserId("302");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_approvalpage_float");
        parameter.setCustomParam("taskId", 5400L);
        parameter.setCustomParam("type", "toHandle");
        FormView view = (FormView) FormHost.open(parameter);
        // The earlier reply fills the message field when the page opens.
        assertEquals("it is", String.valueOf(view.getModel().getValue("msg_approval")));
        // The attachment count appears only once the message field takes the focus; "1" is the one
        // earlier attachment.
        view.fireInputFocus("msg_approval");
        assertEquals("1", view.getControlProperty("attachmentnum", "text"));
        view.getModel().setValue("multiline_msg_approval", new LocaleString("it is, and the taxi too"));
        view.fireClick("btnsubmit_taskcoordinate");

        assertTrue(view.isClosed(), view.getNotices().toString());
        DynamicObject[] replies = BusinessDataServiceHelper.load("wf_hicomment", "message",
            new QFilter[] { new QFilter("groupid", "=", "5400"), new QFilter("userid", "=", 302L) });
        // Exactly one comment for the group and user: the second reply replaced the first rather
        // than adding a row.
        assertEquals(1, replies.length);
        assertEquals("it is, and the taxi too", replies[0].getLocaleString("message").getLocaleValue());
        DynamicObject attachment = one("wf_hiattachment", "taskid", 5400L, "userid", 302L);
        assertEquals(5490L, attachment.getLong("urlid"));
        assertEquals("hotel.pdf", attachment.getLocaleString("name").getLocaleValue());
    }

    /**
     * Called with the second argument true and user 302, the asked user, as the fifth; the pending
     * coordination passes to user 303 while its owner stays 301.
     */
    @Test
    void aCoordinatorHandsHisCoordinationOnForTheHandlerWhoAskedHim() {
        ApprovalTasks.task(PROC_DEF + 1, 5500L);
        save("wf_participant", "taskid", 5500L, "processinstanceid", 5501L, "type", "coordinate", "userid", 302L,
            "ownerid", 301L);

        assertEquals("协办转交成功。", tasks().taskCoordinateRequest(5500L, true, List.of(303L),
            new LocaleString("Cid knows hotels"), 302L, false));

        DynamicObject part = one("wf_participant", "taskid", 5500L, "type", "coordinate");
        assertEquals(303L, part.getLong("userid"));
        assertEquals(301L, part.getLong("ownerid"));
        assertEquals("Cid knows hotels", part.getLocaleString("transferopinion").getLocaleValue());
        // No active row is left for user 302 on this task.
        assertNull(one("wf_participant", "taskid", 5500L, "userid", 302L));
    }

    /**
     * User 303 is seeded as a participant and user 302 as still owing user 301 a reply; each
     * refusal is a WFTaskException with a message of its own.
     */
    @Test
    void nobodyIsAskedWhoAsksHandlesOrStillHasToReplyAndTheHandlerIsToldSoOnThePhone() {
        ApprovalTasks.task(PROC_DEF + 1, 5600L);
        // Cid handles the task with Ann, Bob is still to reply to Ann
        save("wf_participant", "taskid", 5600L, "processinstanceid", 5601L, "type", "participant", "userid", 303L);
        save("wf_participant", "taskid", 5600L, "processinstanceid", 5601L, "type", "coordinate", "userid", 302L,
            "ownerid", 301L);
        // The content of the opinion does not matter here, since each call is refused on the users
        // given.
        LocaleString msg = new LocaleString("?");
        // User 301 asking himself; then user 303, a participant, asking user 301; then user 302,
        // who only coordinates, asking user 303.
        assertEquals("不能协办给自己，请重新设置。", assertThrows(WFTaskException.class,
            () -> tasks().taskCoordinateRequest(5600L, false, List.of(301L), msg, 301L, false)).getMessage());
        assertEquals("Ann为任务参与人，不能邀请协办。", assertThrows(WFTaskException.class,
            () -> tasks().taskCoordinateRequest(5600L, false, List.of(301L), msg, 303L, false)).getMessage());
        assertEquals("您不是任务的参与人，不能邀请协办。", assertThrows(WFTaskException.class,
            () -> tasks().taskCoordinateRequest(5600L, false, List.of(303L), msg, 302L, false)).getMessage());

        // The mobile page refuses user 302 when the selector closes, before any question page
        // opens, and its notice differs from the service's message for the same case.
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 5600L);
        view.fireItemClick("mbaritem_more", "btncoordinate");
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(302L));
        view.fireClosedCallBack("showUserF7PageFromMain", chosen);
        assertEquals("Bob为任务协办人，且还未处理协办，不能再次邀请协办。", view.getNoticeTexts(Notice.ERROR).get(0));
        assertEquals("Bob还未处理协办，不能再次邀请协办。", assertThrows(WFTaskException.class,
            () -> tasks().taskCoordinateRequest(5600L, false, List.of(302L), msg, 301L, false)).getMessage());
    }

    /**
     * User 303 has neither a pending request nor a reply, so the service refuses both to reply and
     * to withdraw.
     */
    @Test
    void onlyAUserAskedRepliesAndOnlyOneWhoRepliedAndIsNotAskedAgainWithdraws() {
        ApprovalTasks.task(PROC_DEF + 1, 5700L);
        save("wf_participant", "taskid", 5700L, "processinstanceid", 5701L, "type", "coordinate", "userid", 302L,
            "ownerid", 301L);
        RequestContext.get().setUserId("303");
        assertEquals("您没有待处理的协办请求，不能回复。", assertThrows(WFTaskException.class,
            () -> tasks().taskCoordinateReply(5700L, new LocaleString("no"), List.of())).getMessage());
        assertEquals("您还没有回复协办请求，无需撤回。", assertThrows(WFTaskException.class,
            () -> tasks().taskCoordinateWithdraw(5700L)).getMessage());

        // User 302 has replied but is still asked, so the withdraw is refused; the message says
        // the reply will be overwritten once the coordination is done.
        RequestContext.get().setUserId("302");
        save("wf_hicomment", "taskid", 5700L, "groupid", "5700", "type", "coordinate", "userid", 302L);
        assertEquals("还有未完成的协办任务，无需撤回，协办完成后直接覆盖。", assertThrows(WFTaskException.class,
            () -> tasks().taskCoordinateWithdraw(5700L)).getMessage());
    }
}
