/*
 * Tests for the wf_sequenceflow panel, which edits flow f1 of a business flow held in the designer
 * page's cache. open() builds a graph with a BillTask b1, the flow f1 and a target b2 whose
 * stencil and properties each test chooses. flow() reads f1 back from the cache after edits. The
 * tests cover which conversion and relation controls show, the condition and default flow,
 * plugin-based lookup of target bills, and the target-bills filter.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;

class WorkflowSequenceFlowConfigurePluginTest {

    /**
     * The flow starts with an empty name, a condition display text, and a botpTargetBills relation
     * converted automatically by rule r1.
     */
    private static final String BOTP_FLOW = "{\"name\":\"\",\"defaultflow\":false,"
        + "\"conditionalrule\":{\"showtext\":{\"zh_CN\":\"金额>100\"}},\"enableAggregation\":false,"
        + "\"enableTargetBillsFilter\":false,\"billRelationshipModel\":{\"relationType\":\"botpTargetBills\","
        + "\"conversionMode\":\"auto\",\"conversionMethod\":\"r1\"}}";
    /**
     * Target properties naming bill er_pay, made from er_bill, whose entity id PAY_ID is passed to
     * the plugin picker.
     */
    private static final String PAY_BILL = "{\"entityNumber\":\"er_pay\",\"sourceEntityNumber\":\"er_bill\","
        + "\"entityId\":\"PAY_ID\"}";

    @BeforeAll
    static void host() {
        // An enabled conversion rule r1 from er_bill to er_pay, which the conversion method combo
        // offers after "automatch".
        save("botp_convertrule", "id", "r1", "source", "er_bill", "target", "er_pay", "enabled", true, "name",
            new LocaleString("Bill to pay"));
    }

    /** The designer page with a business flow from a bill task to the target, and the flow's panel. */
    private static FormView[] open(String targetStencil, String targetProps) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("wf_viewflowchart");
        FormView ide = (FormView) FormHost.open(page);
        // processType BizFlow marks the graph as a business flow; b1, f1 and b2 are childShapes
        // indices 0, 1 and 2.
        ide.getPageCache().put("modelJson", "{\"properties\":{\"processType\":\"BizFlow\"},\"childShapes\":["
            + "{\"resourceId\":\"b1\",\"stencil\":{\"id\":\"BillTask\"},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"b2\"},"
            + "\"properties\":" + BOTP_FLOW + "},"
            + "{\"resourceId\":\"b2\",\"stencil\":{\"id\":\"" + targetStencil + "\"},\"properties\":" + targetProps
            + "}]}");
        FormShowParameter panel = new FormShowParameter();
        panel.setFormId("wf_sequenceflow");
        panel.setParentPageId(ide.getPageId());
        panel.setCustomParam("itemId", "f1");
        panel.setCustomParam("stencilType", "SequenceFlow");
        panel.setCustomParam("modelType", "BizFlowModel");
        return new FormView[] {ide, (FormView) FormHost.open(panel)};
    }

    private static JSONObject flow(FormView ide) {
        // Index 1 is f1, the flow being edited.
        return JSON.parseObject(ide.getPageCache().get("modelJson")).getJSONArray("childShapes").getJSONObject(1)
            .getJSONObject("properties");
    }

    @SuppressWarnings("unchecked")
    private static List<String> comboValues(FormView view, String key) {
        List<String> values = new ArrayList<>();
        // Collects only the value of each combo item, in the order the control holds them.
        for (ComboItem item : (List<ComboItem>) view.getControlProperty(key, "comboItems")) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    void openingAFlowToABillTaskShowsItsConversionAndAFlowToAUserTaskKeepsTheSourceBill() {
        FormView view = open("BillTask", PAY_BILL)[1];

        // With a BillTask target the conversion panel and the conversion method show, and the
        // parameter field is hidden.
        assertEquals(true, view.getControlProperty("flexbotp", "visible"));
        assertEquals(true, view.getControlProperty("conversionmethod", "visible"));
        assertEquals(false, view.getControlProperty("parameter", "visible"));
        assertEquals(List.of("automatch", "r1"), comboValues(view, "conversionmethod"));
        assertTrue(comboValues(view, "relationtype").contains("botpTargetBills"));
        assertEquals("金额>100", view.getModel().getValue("conditionalrule"));

        FormView toUser = open("UserTask", PAY_BILL)[1];
        // With a UserTask target the relation defaults to sameWithPreNode, and botpTargetBills is
        // not offered.
        assertEquals("sameWithPreNode", toUser.getModel().getValue("relationtype"));
        assertEquals(false, toUser.getControlProperty("otherplan", "visible"));
        assertTrue(!comboValues(toUser, "relationtype").contains("botpTargetBills"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theConditionNamesANamelessFlowAndTheDefaultFlowDropsIt() {
        FormView[] views = open("BillTask", PAY_BILL);
        FormView view = views[1];

        view.fireClick("conditionalrule");
        // The condition editor is opened with rule type "sequenceFlow".
        assertEquals("sequenceFlow", view.getShownForms().get(0).getCustomParam("ruleType"));
        Map<String, Object> rule = new HashMap<>();
        rule.put("showtext", Map.of("zh_CN", "金额>500"));
        // The editor's result returns under the key "condition", not under the key of the clicked
        // field.
        view.fireClosedCallBack("condition", rule);

        // The flow had no name, so the condition text becomes its name as well as its condition.
        assertEquals("金额>500", flow(views[0]).getString("name"));
        assertEquals("金额>500", flow(views[0]).getJSONObject("conditionalrule").getJSONObject("showtext")
            .getString("zh_CN"));
        Object label = null;
        for (Object[] action : views[0].getClientActions().getActions("invokeControlMethod")) {
            // Each action's first argument is a list of property changes, and only the change in
            // group "label" is kept. The last one wins.
            Map<String, Object> change = ((List<Map<String, Object>>) ((Object[]) action[3])[0]).get(0);
            if ("label".equals(change.get("group"))) {
                label = change.get("value");
            }
        }
        // The label sent to the designer is the condition text and a second line about the
        // conversion, joined by a literal backslash-n.
        assertEquals("金额>500\\n自动转换", label);

        // Making the flow the default clears the condition from the field and from the graph, and
        // disables the field.
        view.firePropertyChanged("defaultflow", false, true, -1);
        assertNull(view.getModel().getValue("conditionalrule"));
        assertEquals(false, view.getControlProperty("conditionalrule", "enable"));
        assertNull(flow(views[0]).get("conditionalrule"));
    }

    @Test
    void findingTargetBillsByAPluginShowsThePluginAndEnablesTheRelation() {
        FormView[] views = open("BillTask", PAY_BILL);
        FormView view = views[1];

        // Switching the relation to findByPlugin swaps the conversion panel for the plugin panel
        // and sets enable true in billRelationshipModel.
        view.firePropertyChanged("relationtype", "botpTargetBills", "findByPlugin", -1);

        assertEquals(true, view.getControlProperty("flexplugin", "visible"));
        assertEquals(false, view.getControlProperty("flexbotp", "visible"));
        JSONObject relation = flow(views[0]).getJSONObject("billRelationshipModel");
        assertEquals("findByPlugin", relation.getString("relationType"));
        assertEquals(true, relation.getBoolean("enable"));
    }

    @Test
    void thePluginIsSetForTheTargetBillOnly() {
        // Without an entity id on the target, choosing a plugin only gives a tip and no picker
        // opens.
        FormView noBill = open("BillTask", "{}")[1];
        noBill.fireClick("plugin");
        assertEquals(1, noBill.getNoticeTexts(Notice.TIP).size());
        assertTrue(noBill.getShownForms().isEmpty());

        FormView[] views = open("BillTask", PAY_BILL);
        FormView view = views[1];
        view.fireClick("plugin");
        assertEquals("PAY_ID", view.getShownForms().get(0).getCustomParam("entityId"));
        // The picker returns a JSON string. The field shows the class name, and the flow stores a
        // plugin text that contains it.
        view.fireClosedCallBack("externalInterface", "{\"type\":\"class\",\"id\":\"c1\",\"value\":\"com.x.Finder\"}");

        assertEquals("com.x.Finder", view.getModel().getValue("plugin"));
        assertTrue(flow(views[0]).getJSONObject("billRelationshipModel").getString("plugin").contains("com.x.Finder"));
    }

    @Test
    void theTargetBillsFilterIsSetOnTheTargetsBillAndClearedByAnEmptyResult() {
        FormView[] views = open("BillTask", PAY_BILL);
        FormView view = views[1];

        view.fireClick("targetbillsfilterconfig");
        FormShowParameter filter = view.getShownForms().get(0);
        assertEquals("bpm_targetbills_filter", filter.getFormId());
        // The filter form is opened for the target's bill number, er_pay.
        assertEquals("er_pay", filter.getCustomParam("entityNumber"));
        JSONObject condition = new JSONObject();
        condition.put("filterConditionShowText", "金额>0");
        view.fireClosedCallBack("targetbillsfilterconfig", condition);
        assertEquals("金额>0", view.getModel().getValue("targetbillsfilterconfig"));
        assertEquals("金额>0", flow(views[0]).getJSONObject("targetBillsFilterCondition")
            .getString("filterConditionShowText"));

        // An empty result removes targetBillsFilterCondition from the flow.
        view.fireClosedCallBack("targetbillsfilterconfig", "");
        assertNull(flow(views[0]).get("targetBillsFilterCondition"));
    }
}
