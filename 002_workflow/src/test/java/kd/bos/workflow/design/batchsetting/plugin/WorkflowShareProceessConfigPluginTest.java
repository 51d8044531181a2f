/*
 * Tests for the wf_shareprocessconfig page. The page lists the shared properties of a UserTask
 * node in an AuditFlow model and embeds a list of other processes that have such nodes. Ticking
 * "share" filters that list, and confirming runs a job that writes the node's values into the
 * graphs of the selected processes. The data is seeded once: a stencil config with five shared
 * properties, two node-share processes and a processinfo row that points at a stored graph.
 */
package kd.bos.workflow.design.batchsetting.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WorkflowShareProceessConfigPluginTest {

    @BeforeAll
    static void host() {
        save("bos_user", "id", 95L, "name", "Ann", "number", "U95", "enable", "1");
        RequestContext.get().setUserId("95");
        // The stencil config declares the properties that may be shared for UserTask nodes in
        // AuditFlow models. Each property is added by prop(), and the config is saved once after
        // all of them.
        DynamicObject stencil = save("wf_stencilconfig", "modeltype", "AuditFlow", "stenciltype", "UserTask");
        prop(stencil, "expireType", null, null);
        prop(stencil, "expireTime", null, null);
        prop(stencil, "expressionType", null, null);
        // Only participant has a display group, "people", and it is flagged sameentity, which the
        // filter test depends on.
        prop(stencil, "participant", "people", "People").set("sameentity", true);
        prop(stencil, "notice", null, null);
        SaveServiceHelper.save(new DynamicObject[] { stencil });
        // Process 301 (definition 2) has a UserTask node on entity 81, the same entityId the
        // opened cell carries.
        DynamicObject process = save("wf_processinfo_nodeshare", "id", 301L, "procdefid", 2L);
        DynamicObject node = process.getDynamicObjectCollection("details").addNew();
        node.set("activitytype", "UserTask");
        node.set("activityentityid", "81");
        SaveServiceHelper.save(new DynamicObject[] { process });
        // Process 302 uses definition 1, the definition the page is opened with, and has no nodes.
        // The list is expected to show only 301.
        save("wf_processinfo_nodeshare", "id", 302L, "procdefid", 1L);
        // Node n1 of this graph starts with expireType hour; after the confirm job it must read
        // day with expireTime 3.
        save("wf_resource", "id", 321L, "data", "{\"childShapes\":[{\"resourceId\":\"n1\",\"stencil\":{\"id\":\"UserTask\"},"
            + "\"properties\":{\"base\":{\"expireType\":\"hour\"}}}]}");
        // Processinfo 311 ties definition 2 to resource 321 at element n1, and its id is the entry
        // id of the row selected before confirming.
        save("wf_processinfo", "id", 311L, "procdefid", 2L, "resourceid", 321L, "elementid", "n1",
            "stenciltype", "UserTask");
    }

    /**
     * Adds one sharedprops row in group base for UserTask and returns it so the caller can set
     * more fields. The stencil must still be saved by the caller.
     */
    private static DynamicObject prop(DynamicObject stencil, String property, String displayGroup, String groupName) {
        DynamicObject prop = stencil.getDynamicObjectCollection("sharedprops").addNew();
        prop.set("group", "base");
        prop.set("property", property);
        prop.set("propertyname", property);
        prop.set("displaygroup", displayGroup);
        prop.set("groupname", groupName);
        prop.set("stenciltypes", "UserTask");
        return prop;
    }

    /**
     * The cell's base values (expiry day, 3, fixed, manager participant) are what confirming
     * copies into the other graph.
     */
    private static FormView open() {
        Map<String, Object> base = new HashMap<>();
        base.put("expireType", "day");
        base.put("expireTime", 3);
        base.put("expressionType", "fixed");
        base.put("participant", "manager");
        Map<String, Object> cell = new HashMap<>();
        cell.put("name", "Audit");
        cell.put("entityId", "81");
        cell.put("base", base);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_shareprocessconfig");
        parameter.setCustomParam("modelType", "AuditFlow");
        parameter.setCustomParam("stencilType", "UserTask");
        parameter.setCustomParam("procDefId", 1L);
        parameter.setCustomParam("cellProperties", cell);
        return (FormView) FormHost.open(parameter);
    }

    private static ListView processes(FormView view) {
        // The process list is the first form the page shows, and it is reached by that form's page
        // id.
        return (ListView) view.getView(view.getShownForms().get(0).getPageId());
    }

    @Test
    void theNodesSharedPropertiesAreListedBesideTheOtherProcessesWithSuchNodes() {
        FormView view = open();
        assertEquals("Audit", view.getControlProperty("subheading", "text"));
        ListView list = processes(view);
        assertEquals(1, list.getRows().size());
        assertEquals(301L, list.getRows().get(0).getPkValue());

        IDataModel model = view.getModel();
        // Five properties are declared but four entry rows are expected, with participant at index
        // 3 carrying its group name.
        assertEquals(4, model.getEntryRowCount("entryentity"));
        assertEquals("expireType", model.getValue("property", 0));
        assertEquals("participant", model.getValue("property", 3));
        assertEquals("People", model.getValue("groupname", 3));
    }

    @Test
    void sharingTheExpirySharesItsPartsAndASameEntityPropertyNarrowsTheProcesses() {
        FormView view = open();
        IDataModel model = view.getModel();
        // Sharing expireType in row 0 also ticks rows 1 and 2, expireTime and expressionType, so
        // the expiry is shared as a whole.
        model.setValue("share", true, 0);
        assertEquals(Boolean.TRUE, model.getValue("share", 1));
        assertEquals(Boolean.TRUE, model.getValue("share", 2));

        ListView list = processes(view);
        // Sharing a sameentity property filters the list on the node's entity and sends an action
        // to the list page. Unsharing puts back a filter whose first token is "1".
        model.setValue("share", true, 3);
        BillList grid = list.getControl("billlistap");
        assertEquals("details.activityentityid.id", grid.getFilter().toString().split(" ")[0]);
        assertTrue(view.getSentFormActions().contains(list.getPageId()));
        model.setValue("share", false, 3);
        assertEquals("1", grid.getFilter().toString().split(" ")[0]);
    }

    @Test
    void confirmingSetsTheSharedPropertiesOnTheChosenNodesByAJob() throws Exception {
        FormView view = open();
        // Three confirms each end in a tip: the first is made before the permission row exists,
        // the second with nothing shared, and the third with nothing selected in the list.
        view.fireClick("btnconfirm");
        save("perm_userpermission", "user", 95L, "bizapp", "a479ec06000000ac", "entity", "wf_processinfo",
            "permitem", "1CWJCD1V3PLN");
        view.fireClick("btnconfirm");
        view.getModel().setValue("share", true, 0);
        view.fireClick("btnconfirm");
        assertEquals(3, view.getNoticeTexts(Notice.TIP).size());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Selects process 301 with entry id 311, the row pointing at resource 321.
        rows.add(new ListSelectedRow(301L).of(0, 311L, null, null));
        processes(view).putSelectedRows(rows);
        view.fireClick("btnconfirm");
        // Answering Yes runs the job, which rewrites the stored graph and posts one success
        // notice. Clicking the job notice adds a second one.
        view.fireConfirmCallBack("confirmCallBack", MessageBoxResult.Yes);

        String graph = load("wf_resource", 321L).getString("data");
        assertTrue(graph.contains("\"expireType\":\"day\""));
        assertTrue(graph.contains("\"expireTime\":3"));
        assertEquals(1, view.getNoticeTexts(Notice.SUCCESS).size());
        JobForm.clickNotice();
        assertEquals(2, view.getNoticeTexts(Notice.SUCCESS).size());
    }
}
