/*
 * Tests the approval record view, wf_viewapprovalrecord. It is opened with a business key, an
 * entity number and the count of process instances that the caller already knows. bill() seeds two
 * instances for one key, each with a finished comment, plus a transfer log and an open task with a
 * participant; rows() flattens the grid into strings to compare. The tests check that the latest
 * instance shows first, that "show all" adds the older one, that refresh re-reads stored comments,
 * and what happens with no key or with records passed by the caller.
 */
package kd.bos.workflow.operation;

import static kd.bos.workflow.Rows.minute;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;

class ViewApprovalRecordPluginTest {

    @BeforeAll
    static void users() {
        save("bos_user", "id", 11L, "name", "Ann", "number", "U11", "enable", "1");
        save("bos_user", "id", 12L, "name", "Bob", "number", "U12", "enable", "1");
    }

    /** A bill with an older and a newer process instance; the newer has a comment and a task to do. */
    private static void bill(String businessKey, long older, long newer) {
        // The creation times 1 and 10 make `newer` the later instance of the two that share the
        // key.
        save("wf_hiprocinst", "id", older, "businesskey", businessKey, "entitynumber", "er_expense", "createdate",
            minute(1));
        save("wf_hiprocinst", "id", newer, "businesskey", businessKey, "entitynumber", "er_expense", "createdate",
            minute(10));
        // The older instance holds a rejection by user 12 on node audit1, at time 2.
        save("wf_hicomment", "processinstanceid", older, "businesskey", businessKey, "activityid", "audit1",
            "activityname", "Manager", "taskid", older + 1, "userid", 12L, "result", "Reject", "message", "no",
            "time", minute(2));
        // The newer instance's task newer+1 ended at time 12 with an approval whose message
        // contains markup.
        save("wf_hitaskinst", "id", newer + 1, "processinstanceid", newer, "name", "Manager", "endtime", minute(12));
        save("wf_hicomment", "processinstanceid", newer, "businesskey", businessKey, "activityid", "audit1",
            "activityname", "Manager", "taskid", newer + 1, "userid", 11L, "result", "Approve",
            "message", "<b>fine</b>", "time", minute(12));
        // A transfer log from user 12 to user 11 on that task; it shows as the task attribute of
        // row 0.
        save("wf_taskhandlelog", "taskid", newer + 1, "type", "transfer", "ownerid", 12L, "assigneeid", 11L);
        // An open task newer+2 at node audit2 with participant 12 and no comment, shown as a
        // pending row.
        save("wf_task", "id", newer + 2, "processinstanceid", newer, "name", "Finance",
            "taskdefinitionkey", "audit2", "createdate", minute(13));
        save("wf_participant", "taskid", newer + 2, "userid", 12L);
    }

    private static FormView open(String businessKey, Object count) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_viewapprovalrecord");
        parameter.setCustomParam("businessKey", businessKey);
        parameter.setCustomParam("entityNumber", "er_expense");
        // The count of instances that the caller already knows; "show all" only looks further when
        // more than this many exist.
        parameter.setCustomParam("processInstanceCount", count);
        return (FormView) FormHost.open(parameter);
    }

    /** Each grid row as "activity|assignee|result|message|time shown". */
    private static List<String> rows(FormView view) {
        IDataModel model = view.getModel();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            rows.add(model.getValue("activityname", i) + "|" + model.getValue("assignee", i) + "|"
                + model.getValue("result", i) + "|" + model.getValue("message", i) + "|"
                + !"".equals(model.getValue("formatstrtime", i)));
        }
        return rows;
    }

    @Test
    void theRecordOfTheLatestProcessThenAllThenAgain() {
        bill("B100", 1000L, 1010L);
        // With a count of 1, only instance 1010 shows: the approval with its markup removed, then
        // the pending Finance row with a null result.
        FormView view = open("B100", 1);

        assertEquals(List.of("Manager|Ann|Approve|fine|true", "Finance|Bob|null||false"), rows(view));
        assertEquals("转交", view.getModel().getValue("taskattribute", 0));
        assertEquals("", view.getModel().getValue("taskattribute", 1));
        // Row 0's link opens its transfer record with taskId 1011 (newer+1) and userId 11, both as
        // strings.
        view.fireHyperLinkClick("entryentity", "viewhistorytransfer", 0);
        FormShowParameter transfers = view.getShownForms().get(0);
        assertEquals("wf_viewtransferrecord", transfers.getFormId());
        assertEquals("1011", transfers.getCustomParam("taskId"));
        assertEquals("11", transfers.getCustomParam("userId"));

        // "Show all" puts the older instance's rejection before the rows of the newer one.
        view.fireItemClick("toolbarap", "baritem_showallrecord");
        assertEquals(List.of("Manager|Bob|Reject|no|true", "Manager|Ann|Approve|fine|true", "Finance|Bob|null||false"),
            rows(view));
        // A second click after everything is shown gives one success notice.
        view.fireItemClick("toolbarap", "baritem_showallrecord");
        assertEquals(1, view.getNoticeTexts(Notice.SUCCESS).size());

        // A comment on the pending Finance task; after a refresh it is row 2, and the pending row
        // is still there as the fourth row.
        save("wf_hicomment", "processinstanceid", 1010L, "activityid", "audit2", "activityname", "Finance",
            "taskid", 1012L, "userid", 12L, "result", "Approve", "message", "ok", "time", minute(14));
        view.fireItemClick("toolbarap", "baritem_refresh");
        assertEquals(4, rows(view).size());
        assertEquals("Finance|Bob|Approve|ok|true", rows(view).get(2));
    }

    @Test
    void withoutABusinessKeyTheViewTellsSoAndShowsNothing() {
        // A null business key gives one error notice and an empty grid.
        FormView view = open(null, 1);

        assertEquals(1, view.getNoticeTexts(Notice.ERROR).size());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void whenTheCallerKnowsEveryProcessShowingAllQueriesNothingMore() {
        bill("B200", 2000L, 2010L);
        // A count of 2 equals the stored instances, so "show all" adds no rows and its notice
        // contains "全部".
        FormView view = open("B200", 2);

        view.fireItemClick("toolbarap", "baritem_showallrecord");

        assertEquals(2, rows(view).size());
        assertTrue(view.getNoticeTexts(Notice.SUCCESS).get(0).contains("全部"));
    }

    @Test
    void theRecordsTheCallerPassedAreShownUntilARefresh() {
        bill("B300", 3000L, 3010L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_viewapprovalrecord");
        parameter.setCustomParam("businessKey", "B300");
        parameter.setCustomParam("entityNumber", "er_expense");
        // The caller passes one group with a child record and a null element; the view shows just
        // that child without a query.
        parameter.setCustomParam("approvalRecordGroups", JSON.parseArray(
            "[{\"activityName\":\"Start\",\"children\":[{\"assignee\":\"Carl\",\"result\":\"Submit\"}]}, null]"));
        FormView view = (FormView) FormHost.open(parameter);

        // The message is empty, yet the time flag is true because formatstrtime is not the empty
        // string.
        assertEquals(List.of("Start|Carl|Submit||true"), rows(view));

        // A refresh drops the passed records and reads the stored ones: the latest instance's two
        // rows.
        view.fireItemClick("toolbarap", "baritem_refresh");
        assertEquals(2, rows(view).size());
    }
}
