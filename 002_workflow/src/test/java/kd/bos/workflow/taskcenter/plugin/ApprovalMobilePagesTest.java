package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.Rows.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ApprovalMobilePagesTest {

    private static final long PROC_DEF = 4900L;

    @BeforeAll
    static void process() {
        ApprovalTasks.setUp(PROC_DEF);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> barItems(FormView view) {
        return (List<Map<String, Object>>) view.getControlProperty("mtoolbarap", "items");
    }

    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void theMobilePageOffersTheDecisionsAndADecisionIsSubmittedOnItsDealPage() {
        ApprovalTasks.task(PROC_DEF, 4100L);
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4100L);

        assertTrue(view.getNoticeTexts(Notice.ERR_MESSAGE).isEmpty());
        List<Map<String, Object>> items = barItems(view);
        assertEquals("consent", items.get(1).get("key"));
        assertEquals("reject", items.get(2).get("key"));

        view.fireClick("consent");
        FormShowParameter dealParameter = lastShown(view);
        assertEquals("wf_approvaldealpagemobile", dealParameter.getFormId());
        assertEquals("consent", dealParameter.getCustomParam("auditNumber"));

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
    void circulatingOnThePhoneSendsTheTaskToTheChosenUsers() {
        ApprovalTasks.task(PROC_DEF, 4200L);
        FormView view = ApprovalTasks.openMobile("wf_approvalpagemobile_bac", 4200L);
        view.fireItemClick("mbaritem_more", "btncirculation");
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(302L));
        view.fireClosedCallBack("showUserF7PageFromMain", chosen);
        FormShowParameter dealParameter = lastShown(view);
        assertEquals("audittype_circulation", dealParameter.getCustomParam("auditType"));

        FormView deal = (FormView) FormHost.open(dealParameter);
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
        ApprovalTasks.task(PROC_DEF, 4300L, "wf_approvalpage_mob");
        FormView view = ApprovalTasks.openMobile("wf_approvalpage_mob", 4300L);

        assertTrue(view.getNotices().isEmpty());
        List<Map<String, Object>> items = barItems(view);
        assertEquals("consent", items.get(0).get("key"));
        assertEquals("reject", items.get(1).get("key"));
        MobileBillShowParameter bill = (MobileBillShowParameter) view.getShownForms().get(0);
        assertEquals("er_expense", bill.getFormId());
        assertEquals("4302", String.valueOf(bill.getPkId()));
    }
}
