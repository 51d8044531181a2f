/*
 * Drives the participant chooser, a list form over bos_user opened with the id
 * "wf_tasknodehandlerlistf7", against a process where Apply leads through a gateway to Manager or
 * Finance and Manager leads to CFO. processAndUsers seeds, once for all tests, the users, the
 * process, a bill and an earlier Manager task handled by Cid. It must run first, because open
 * reads definitionId and billId from it. Each test opens the form with open, fires clicks, row
 * clicks, tree clicks and callbacks on it, and reads the result back through rows, selected and
 * treeNodes, the notices and the return data.
 */
package kd.bos.workflow.taskcenter.plugin;

import static kd.bos.workflow.Rows.minute;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

class ApprovalParticipantChoosePluginTest {

    /** Apply (audit1) -> gateway -> Manager (audit2, a range of users) | Finance (audit3, one user only); Manager -> CFO (audit4). */
    static final String GRAPH = "{\"properties\":{\"process_id\":\"exp\"},\"childShapes\":["
            + "{\"resourceId\":\"audit1\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Apply\"},"
            + "\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"gw\"}},"
            + "{\"resourceId\":\"gw\",\"stencil\":{\"id\":\"ExclusiveGateway\"},\"outgoing\":[{\"resourceId\":\"f2\"},{\"resourceId\":\"f3\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit2\"}},"
            + "{\"resourceId\":\"f3\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit3\"}},"
            + "{\"resourceId\":\"audit2\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Manager\","
            + "\"participant\":{\"personRangeOpen\":true,\"allowAddPerson\":true,\"personRange\":[11,12,13,15],"
            + "\"mustPerson\":[12],\"blackPerson\":[14]},\"participantStrategy\":{\"emptyParticipant\":true}},"
            + "\"outgoing\":[{\"resourceId\":\"f4\"}]},"
            + "{\"resourceId\":\"audit3\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Finance\","
            + "\"participantStrategy\":{\"singleParticipant\":true}}},"
            + "{\"resourceId\":\"f4\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"audit4\"}},"
            + "{\"resourceId\":\"audit4\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"CFO\"}}]}";

    /**
     * Set once by processAndUsers and passed by open as the "processdefinitionid" and "formid"
     * custom parameters.
     */
    static Long definitionId;
    static Long billId;

    @BeforeAll
    static void processAndUsers() {
        // Users get ids 11 to 16 in array order: Ann 11, Bob 12, Cid 13, Dan 14, Eve 15, Fay 16.
        String[] names = {"Ann", "Bob", "Cid", "Dan", "Eve", "Fay"};
        for (int i = 0; i < names.length; i++) {
            // Only i == 4 is disabled, which is Eve (15). So Manager's range [11,12,13,15] shows
            // Ann, Bob and Cid, and Finance, which has no range, shows every enabled user.
            save("bos_user", "id", 11L + i, "name", names[i], "number", "U" + (11 + i), "enable", i == 4 ? "0" : "1");
        }
        // The definition's key "exp" matches the graph's process_id, and its resourceid points at
        // the wf_resource row that holds GRAPH.
        definitionId = (Long) save("wf_processdefinition", "key", "exp",
                "resourceid", save("wf_resource", "data", GRAPH).getPkValue()).getPkValue();
        billId = (Long) save("er_bill", "billno", "B1").getPkValue();
        // the instance ran Manager once before, handled by Cid
        save("wf_hitaskinst", "id", 901L, "processinstanceid", 900L, "taskdefinitionkey", "audit2",
                "createdate", minute(1));
        // Task 901 ran audit2 in instance 900, so a chooser opened with instance 900 pre-selects
        // Cid (13) for Manager before its must user Bob (12).
        save("wf_hiparticipant", "taskid", 901L, "userid", 13L, "type", "participant");
    }

    /**
     * The custom parameters are set in order, so the name/value pairs in params come after the
     * defaults and replace them, as "taskid" "x" and "nodetype" "UserTask" do. params must hold an
     * even number of items with String names, otherwise the loop fails on the cast or the index.
     */
    private static ListView open(String scene, Long instanceId, String currentNode, Object... params) {
        ListShowParameter p = ShowFormHelper.createShowListForm("bos_user", true);
        p.setFormId("wf_tasknodehandlerlistf7");
        p.setCustomParam("processdefinitionid", definitionId);
        p.setCustomParam("processinstanceid", instanceId);
        p.setCustomParam("taskdefinitionkey", currentNode);
        p.setCustomParam("personscence", scene);
        p.setCustomParam("formid", String.valueOf(billId));
        p.setCustomParam("formnum", "er_bill");
        p.setCustomParam("taskid", "555");
        p.setCustomParam("nodetype", "AuditTask");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormHost.open(p);
    }

    /**
     * Names of the grid's rows in display order.
     */
    private static List<String> rows(ListView view) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            names.add(row.getString("name"));
        }
        return names;
    }

    /**
     * Primary keys of the selected rows in the order the view keeps them, for example 13 and then
     * 12 right after opening.
     */
    private static List<Object> selected(ListView view) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : view.getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids;
    }

    /**
     * Only the root's direct children, each as "id:text", for example "audit2:Manager".
     */
    private static List<String> treeNodes(ListView view) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : view.getTreeListView().getTreeModel().getRoot().getChildren()) {
            ids.add(node.getId() + ":" + node.getText());
        }
        return ids;
    }

    @Test
    void opensTheNextNodesListsTheRangeOfTheFirstAndReturnsTheChosenUsers() {
        // Opens from audit1 in instance 900, so the tree lists the nodes past the gateway and the
        // earlier Manager handler is known.
        ListView view = open("nextNode", 900L, "audit1");

        // the next nodes past the gateway; Manager starts with its earlier handler and its must user
        assertEquals(List.of("audit2:Manager", "audit3:Finance"), treeNodes(view));
        assertEquals(List.of(13L, 12L), selected(view));
        // the range without the disabled and the black-listed user
        assertEquals(List.of("Ann", "Bob", "Cid"), rows(view));
        // Manager's allowAddPerson makes the add-other button visible; it is hidden again once
        // Finance, which has no such setting, is shown.
        assertEquals(Boolean.TRUE, view.getControlProperty("btn_addother", "visible"));
        view.fireFilterContainerSearchClick();
        assertEquals(List.of("Ann", "Bob", "Cid"), rows(view));

        // Rows 0, 1 and 2 are Ann, Bob and Cid. These become Manager's choice, and they keep Bob,
        // the must user.
        view.fireListRowClick(0, 1, 2);
        ((TreeView) view.getControl("treeview")).treeNodeClick("root", "audit3");
        assertEquals(List.of("Ann", "Bob", "Cid", "Dan", "Fay"), rows(view));
        assertEquals(Boolean.FALSE, view.getControlProperty("btn_addother", "visible"));

        // Finance still has no users, so OK asks for confirmation first, and the form only returns
        // and closes after Yes.
        view.fireClick("btnok");
        assertEquals(List.of("[Finance]没有选择参与人，确认操作？"), view.getNoticeTexts(Notice.CONFIRM));
        assertFalse(view.isClosed());
        view.fireConfirmCallBack("editConfirm", MessageBoxResult.Yes);
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        // selecteduser maps each node to its chosen ids as strings in row order, with an empty
        // list for Finance. defaultuser keeps only the earlier handler, 13.
        assertEquals(Map.of("audit2", List.of("11", "12", "13"), "audit3", List.of()), returned.get("selecteduser"));
        assertEquals(Map.of("audit2", List.of("13"), "audit3", List.of()), returned.get("defaultuser"));
        assertTrue(view.isClosed());
    }

    @Test
    void addsUsersPickedOutsideTheRange() {
        ListView view = open("nextNode", 900L, "audit1");
        // The picker is the first and only form shown from the chooser.
        view.fireClick("btn_addother");

        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_listf7", picker.getFormId());
        // everyone offered already, the black-listed and the disabled users are left out
        List<DynamicObject> offered = kd.bos.orm.DataStore.find("bos_user",
                picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        assertEquals(List.of("Fay"), offered.stream().map(u -> u.getString("name")).toList());

        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(16L));
        // Passing the picked row back under "choosingPerson" appends Fay to the grid and to the
        // selection after 13 and 12.
        view.fireClosedCallBack("choosingPerson", picked);
        assertEquals(List.of("Ann", "Bob", "Cid", "Fay"), rows(view));
        assertEquals(List.of(13L, 12L, 16L), selected(view));

        // the user takes Fay out of the chosen users again
        ((F7SelectedList) view.getControl("f7selectedlistap")).remove("16");
        view.fireClick("btnok");
        view.fireConfirmCallBack("editConfirm", MessageBoxResult.Yes);
        assertEquals(List.of("13", "12"), ((Map<?, ?>) ((Map<?, ?>) view.getReturnData()).get("selecteduser")).get("audit2"));
    }

    @Test
    void confirmRefusesADroppedMustUserAndTwoUsersForASingleUserNode() {
        ListView view = open("nextNode", 900L, "audit1");
        // Selecting only row 0 (Ann) replaces the selection, so the must user Bob is dropped and
        // OK is refused with a message.
        view.fireListRowClick(0);
        view.fireClick("btnok");
        assertEquals(List.of("[Manager]Bob，为必选人员，不可以删除，请重新选择。"), view.getNoticeTexts(Notice.MESSAGE));

        view.fireListRowClick(0, 1);
        ((TreeView) view.getControl("treeview")).treeNodeClick("root", "audit3");
        // Two users for Finance, whose singleParticipant setting allows one. The new message is
        // the second one because the must-user message from before is still listed.
        view.fireListRowClick(0, 1);
        view.fireClick("btnok");
        assertEquals("[Finance]节点“参与人只能选择一个人”，请为该节点指定一位参与人。",
                view.getNoticeTexts(Notice.MESSAGE).get(1));
        assertFalse(view.isClosed());

        // the range of the first node cannot be worked out: the user is told and the lists hidden
        ListView broken = open("nextNode", 900L, "audit1", "taskid", "x");
        assertTrue(broken.getNoticeTexts(Notice.ERROR).get(0).startsWith("指定参与人的“选择人员范围”异常"));
        assertEquals(Boolean.FALSE, broken.getControlProperty("gridview", "visible"));
    }

    @Test
    void afterAssignWithNothingPredictedOffersTheAssignableNodesOnSwitching() {
        // In the afterAssignNode scene there is no instance, and the empty nextparticipantinfo
        // predicts no users. nodeassignvalue names audit4 as a node that can be assigned.
        ListView view = open("afterAssignNode", null, "audit2", "nodetype", "UserTask",
                "nextparticipantinfo", "[]", "nodeassignvalue", "{\"audit4\":\"CFO\"}");
        assertEquals(Boolean.TRUE, view.getControlProperty("tipinfo", "visible"));
        assertEquals(Boolean.FALSE, view.getControlProperty("btn_addother", "visible"));
        assertEquals(List.of(), rows(view));

        // Switching the combo from calculatenode to assginnode (row -1, a header field) fills the
        // tree from nodeassignvalue, and the grid shows every enabled user.
        view.firePropertyChanged("combofield", "calculatenode", "assginnode", -1);
        assertEquals(List.of("audit4:CFO"), treeNodes(view));
        assertEquals(List.of("Ann", "Bob", "Cid", "Dan", "Fay"), rows(view));
        view.fireListRowClick(4);
        view.fireClick("btnok");
        // In this scene the return data is the node-to-ids map itself, with row 4, Fay, as the
        // only choice.
        assertEquals(Map.of("audit4", List.of("16")), view.getReturnData());
        assertTrue(view.isClosed());
    }
}
