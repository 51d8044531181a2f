/*
 * Tests for the wf_nodecontrol panel, which edits one node of a graph held in the parent designer
 * page's cache under modelJson. open() places node n1 with the NODE settings in that cache and
 * opens the panel as a child of the designer page. The panel reads the node's settings into its
 * fields and writes edits back into the cached graph, and node() reads the result. The tests cover
 * opening, the skip condition editor, time-control rows, the expiry expression and the fork
 * switch.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;

class WorkflowNodeControlPluginTest {

    /**
     * The node carries a skip condition, an expiry by a date expression "${a}" with one onDuration
     * time control, fork on with an outset, and a circulate rule with a display text.
     */
    private static final String NODE = "{\"name\":\"Check\",\"entityNumber\":\"er_bill\","
        + "\"skipCondition\":{\"showtext\":{\"zh_CN\":\"金额>100\"}},\"controlIntensity\":{\"mandatory\":true},"
        + "\"expireModel\":{\"expirebtn\":true,\"expiretype\":\"expression\",\"expireTime\":\"${a}\","
        + "\"expressionType\":\"date\",\"timeControls\":[{\"id\":\"t1\",\"controltype\":\"onDuration\","
        + "\"operation\":{\"name\":\"发送消息\",\"key\":\"sendMessage\"}}]},"
        + "\"fork\":true,\"outset\":\"leavewhenallmeet\","
        + "\"circulateModel\":{\"circulateWhenMatch\":true,\"circulate\":{\"showtext\":{\"zh_CN\":\"传阅给经理\"}}}}";

    /** The designer page, holding the graph with the node, and the node's panel opened in it. */
    private static FormView[] open(String stencilType, String modelType) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("wf_viewflowchart");
        FormView ide = (FormView) FormHost.open(page);
        // The graph must be in the parent page cache before the panel opens, since the panel reads
        // n1 from it. The model's entraBillId BILL1 is what the operation editor receives as
        // entityId.
        ide.getPageCache().put("modelJson", "{\"properties\":{\"entraBillId\":\"BILL1\"},\"childShapes\":["
            + "{\"resourceId\":\"n1\",\"stencil\":{\"id\":\"" + stencilType + "\"},\"properties\":" + NODE + "}]}");
        FormShowParameter panel = new FormShowParameter();
        panel.setFormId("wf_nodecontrol");
        // The parent page id is what links the panel to the designer page whose cache it edits.
        panel.setParentPageId(ide.getPageId());
        panel.setCustomParam("itemId", "n1");
        panel.setCustomParam("stencilType", stencilType);
        panel.setCustomParam("modelType", modelType);
        return new FormView[] {ide, (FormView) FormHost.open(panel)};
    }

    /**
     * Re-parses the cache on each call, so it always shows the latest write-back; n1 is
     * childShapes index 0.
     */
    private static JSONObject node(FormView ide) {
        return JSON.parseObject(ide.getPageCache().get("modelJson")).getJSONArray("childShapes").getJSONObject(0)
            .getJSONObject("properties");
    }

    @Test
    void openingShowsTheNodesSettingsAndChangesNoneButTheBillTasksTodo() {
        // A BillTask in a BizFlowModel is opened to check which settings show, and that
        // allowsendtodo is set false in the graph.
        FormView[] views = open("BillTask", "BizFlowModel");
        FormView view = views[1];

        assertEquals("金额>100", view.getModel().getValue("skipcondition"));
        // The skip condition text is shown but disabled for this node.
        assertEquals(false, view.getControlProperty("skipcondition", "enable"));
        assertEquals(true, view.getControlProperty("expiremodel_panel", "visible"));
        assertEquals("${a}", view.getModel().getValue("expiretime_expression"));
        // A date expression hides the time unit, and the seeded row's duration cell is disabled.
        assertEquals(false, view.getControlProperty("timeunit", "visible"));
        assertEquals(false, view.getControlProperty("timecontrols_duration", "enable@0"));
        assertEquals("发送消息", view.getModel().getValue("sv_timecontrols_operation", 0));
        assertEquals(true, view.getControlProperty("outset_panel", "visible"));
        // With fork on the outset panel shows, while passtypepanel and advconap2 are hidden.
        assertEquals(false, view.getControlProperty("passtypepanel", "visible"));
        assertEquals("传阅给经理", view.getModel().getValue("circulate"));
        assertEquals(false, view.getControlProperty("advconap2", "visible"));
        JSONObject node = node(views[0]);
        // Opening must leave the expiry untouched in the graph, and allowsendtodo must read false.
        assertEquals("${a}", node.getJSONObject("expireModel").getString("expireTime"));
        assertEquals(false, node.get("allowsendtodo"));
    }

    @Test
    void theSkipConditionIsEditedInTheRuleEditorAndKeptOrClearedInTheGraph() {
        FormView[] views = open("UserTask", "WorkflowModel");
        FormView view = views[1];

        view.fireClick("skipcondition");
        FormShowParameter editor = view.getShownForms().get(0);
        assertEquals("wf_conditionalrule", editor.getFormId());
        // The rule editor is opened with rule type "skip".
        assertEquals("skip", editor.getCustomParam("ruleType"));
        Map<String, Object> rule = new HashMap<>();
        rule.put("showtext", Map.of("zh_CN", "金额>500"));
        rule.put("expression", "amount > 500");
        // The editor's result is written into the node and sent to the designer as an
        // updateProperty on skipCondition, the first client action of the designer page.
        view.fireClosedCallBack("skipcondition", rule);

        assertEquals("金额>500", view.getModel().getValue("skipcondition"));
        assertEquals("amount > 500", node(views[0]).getJSONObject("skipCondition").getString("expression"));
        Object[] told = views[0].getClientActions().getActions("invokeControlMethod").get(0);
        assertEquals("updateProperty", told[2]);
        assertEquals("skipCondition", ((List<Map<String, Object>>) ((Object[]) told[3])[0]).get(0).get("property"));

        // An empty result removes skipCondition from the node altogether.
        view.fireClosedCallBack("skipcondition", new HashMap<>());
        assertNull(node(views[0]).get("skipCondition"));
    }

    @Test
    void aTimeControlsOperationNeedsItsControlTypeAndLandsInTheRowThatHadTheFocus() {
        FormView[] views = open("UserTask", "WorkflowModel");
        FormView view = views[1];
        // Adds row 1 with no control type.
        view.getModel().batchCreateNewEntryRow("timecontrols", 1);

        view.fireClick("sv_timecontrols_operation");
        // Without a control type on the row, choosing an operation only gives a tip and opens no
        // form.
        assertEquals(1, view.getNoticeTexts(Notice.TIP).size());

        // The row index 1 sets the entry row with the focus, which is where the chosen operation
        // is later written.
        view.firePropertyChanged("timecontrols_controltype", null, "onDuration", 1);
        view.fireClick("sv_timecontrols_operation");
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("wf_expireoperation_edit", page.getFormId());
        assertEquals("BILL1", page.getCustomParam("entityId"));
        // The edit page gets the bill id from the graph, and a list of allowed operations that
        // includes autoAudit.
        assertTrue(((List<?>) ((Map<?, ?>) page.getCustomParam("params")).get("operations")).contains("autoAudit"));
        Map<String, Object> operation = new HashMap<>();
        operation.put("name", "自动审批");
        operation.put("key", "autoAudit");
        view.fireClosedCallBack("sv_timecontrols_operation", operation);

        assertEquals("自动审批", view.getModel().getValue("sv_timecontrols_operation", 1));
        // Row 1 of the node's timeControls holds both the control type and the operation key.
        JSONObject row = node(views[0]).getJSONObject("expireModel").getJSONArray("timeControls").getJSONObject(1);
        assertEquals("onDuration", row.getString("controltype"));
        assertEquals("autoAudit", row.getJSONObject("operation").getString("key"));
    }

    @Test
    void aNewTimeControlRowGetsItsIdAndIsSavedIntoTheNode() {
        FormView[] views = open("UserTask", "WorkflowModel");

        // A new row gets an id with the timeControls_ prefix at once, and the node gains a
        // matching row at index 1.
        views[1].getModel().batchCreateNewEntryRow("timecontrols", 1);

        String id = (String) views[1].getModel().getValue("timecontrols_id", 1);
        assertTrue(id.startsWith("timeControls_"));
        JSONArray rows = node(views[0]).getJSONObject("expireModel").getJSONArray("timeControls");
        assertEquals(id, rows.getJSONObject(1).getString("id"));
    }

    @Test
    void theExpiryExpressionIsKeptWrappedAndAnExpressionOfADateHidesTheTimeUnit() {
        FormView[] views = open("UserTask", "WorkflowModel");
        FormView view = views[1];

        Map<String, Object> number = new HashMap<>();
        number.put("expression", "days+1");
        number.put("prop", "{\"controlType\":\"number\"}");
        // The expression is stored wrapped as ${days+1}. The controlType inside prop, number here,
        // shows the time unit and is saved as expressionType.
        view.fireClosedCallBack("expression", number);
        assertEquals("${days+1}", view.getModel().getValue("expiretime_expression"));
        assertEquals(true, view.getControlProperty("timeunit", "visible"));
        assertEquals("number", node(views[0]).getJSONObject("expireModel").getString("expressionType"));

        Map<String, Object> date = new HashMap<>();
        date.put("expression", "duedate");
        date.put("prop", "{\"controlType\":\"date\"}");
        // A date-typed expression hides the time unit again, and the wrapped form is saved as
        // expireTime.
        view.fireClosedCallBack("expression", date);
        assertEquals(false, view.getControlProperty("timeunit", "visible"));
        assertEquals("${duedate}", node(views[0]).getJSONObject("expireModel").getString("expireTime"));
    }

    @Test
    void turningTheForkOffHidesItsPanelAndKeepsTheSetting() {
        FormView[] views = open("UserTask", "WorkflowModel");
        FormView view = views[1];

        // Row index -1 marks a change to a header field, not to an entry row.
        view.firePropertyChanged("fork", true, false, -1);

        assertEquals(false, view.getControlProperty("outset_panel", "visible"));
        assertFalse(node(views[0]).getBooleanValue("fork"));
    }

}
