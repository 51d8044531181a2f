/*
 * Tests for the wf_modelwizardbaseinfo page, the first step of creating a business flow model.
 * Picking a bill fills in the name, the key and a category built from the bill's application. The
 * ok button checks the key and the organisation, saves a model whose stored graph is a
 * start-to-end skeleton, opens bpm_bizflowdesigner and closes the wizard. The organisation picker
 * works only after a bill is chosen, and it is limited by the bill's organisation function.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

class WorkflowModelWizardBaseInfoPluginTest {

    @BeforeAll
    static void host() {
        save("bos_user", "id", 41L, "name", "Ann", "number", "U41", "enable", "1");
        RequestContext.get().setUserId("41");
        // Form metadata for er_bill links it to application APP1 and gives organisation function
        // "01", which is later passed to the org picker.
        save("bos_formmeta", "id", "0F2ZS5LK3V9J", "number", "er_bill", "bizappid", "APP1", "mainorg", "org", "orgfunc", "01");
        // Application APP1's number "er" becomes the number of the category created on bill
        // selection.
        save("bos_devportal_bizapp", "id", "APP1", "number", "er", "name", new LocaleString("费用"), "description",
            new LocaleString("费用报销"));
        save("bos_org", "id", 100L, "name", "HQ");
        // User 41 administers org 100 only; org 200, added later, is the one the user does not
        // administer.
        save("wf_adminorg", "user", 41L, "org", 100L);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_modelwizardbaseinfo");
        return (FormView) FormHost.open(parameter);
    }

    /** The user picks the bill (by its form id): the wizard fills the name, key and category from it. */
    private static FormView openWithBill() {
        FormView view = open();
        // The click opens wf_selectentities, and the closed callback stands in for the user's
        // choice, passing the bill's id, number and name.
        view.fireClick("entrabillname");
        Map<String, Object> bill = new HashMap<>();
        bill.put("id", "0F2ZS5LK3V9J");
        bill.put("number", "er_bill");
        bill.put("name", "Expense");
        view.fireClosedCallBack("entrabillFlag", bill);
        return view;
    }

    @Test
    void pickingTheBillFillsNameKeyAndANewCategoryOfItsApplication() {
        FormView view = openWithBill();

        assertEquals("wf_selectentities", view.getShownForms().get(0).getFormId());
        // The name is the bill name plus a fixed suffix, and the key follows Proc_<bill
        // number>_bizflow_1.
        assertEquals("Expense业务流程", view.getModel().getValue("name").toString());
        assertEquals("Proc_er_bill_bizflow_1", view.getModel().getValue("key"));
        DynamicObject category = (DynamicObject) view.getModel().getValue("category");
        assertEquals("APP1", category.getString("applicationid"));
        assertEquals("er", category.getString("number"));
    }

    @Test
    void confirmSavesTheModelWithItsSkeletonAndOpensTheDesigner() {
        FormView view = openWithBill();
        // A business id and an organisation are set first so that ok gets past its checks.
        view.getModel().setValue("businessid", "Expense_bill");
        view.getModel().setValue("orgunitid", 100L);

        view.fireClick("btnok");

        DynamicObject model = QueryServiceHelper.queryOne("wf_model",
            "id,bpmnxmlid,type,entrabillid,applicationid,category",
            new QFilter[] {new QFilter("key", "=", "Proc_er_bill_bizflow_1")});
        assertEquals("BizFlow", model.getString("type"));
        assertEquals("0F2ZS5LK3V9J", model.getString("entrabillid"));
        assertEquals("APP1", model.getString("applicationid"));
        // The saved model refers to the same category the wizard created when the bill was picked.
        assertEquals(((DynamicObject) view.getModel().getValue("category")).getPkValue(), model.get("category"));
        FormShowParameter designer = view.getShownForms().get(1);
        assertEquals("bpm_bizflowdesigner", designer.getFormId());
        // The designer opens second, after wf_selectentities, and receives the new model's id.
        assertEquals((Object) model.getLong("id"), designer.getCustomParam("modelId"));
        assertTrue(view.isClosed());
        String graph = QueryServiceHelper.queryOne("wf_resource", "data",
            new QFilter[] {new QFilter("id", "=", model.getLong("bpmnxmlid"))}).getString("data");
        BpmnModel bpmn = ProcessDefinitionUtil.getBpmnModel(graph);
        // The skeleton graph's process id equals the key, and its first sequence flow runs from
        // StartSignalEvent1 to EndNoneEvent3.
        assertEquals("Proc_er_bill_bizflow_1", bpmn.getMainProcess().getId());
        SequenceFlow flow = bpmn.getMainProcess().findFlowElementsOfType(SequenceFlow.class).get(0);
        assertEquals("StartSignalEvent1", flow.getSourceRef());
        assertEquals("EndNoneEvent3", flow.getTargetRef());
    }

    @Test
    void confirmRefusesBadKeysTakenKeysAndOrgsTheUserDoesNotAdminister() {
        save("wf_model", "key", "Taken_key");
        save("bos_org", "id", 200L, "name", "Branch");
        // Each case gives a key, an org id and a fragment of the expected error. "myTask" is
        // refused with a message containing "XxxTask", "1abc" for starting with a digit, Taken_key
        // because it already exists, and Free_key because of org 200.
        String[][] cases = {{"myTask", "100", "XxxTask"}, {"1abc", "100", "必须以字母开头"},
            {"Taken_key", "100", "已存在"}, {"Free_key", "200", "流程管理员"}};
        for (String[] c : cases) {
            FormView view = openWithBill();
            view.getModel().setValue("businessid", "Expense_bill");
            view.getModel().setValue("orgunitid", Long.valueOf(c[1]));
            view.getModel().setValue("key", c[0]);

            view.fireClick("btnok");

            // The key is used as the assertion message, so a failure names its case. A refused
            // confirm keeps the page open.
            assertFalse(view.isClosed(), c[0]);
            assertTrue(view.getNoticeTexts(Notice.ERROR).get(0).contains(c[2]), c[0]);
        }
    }

    @Test
    void organisationsArePickedOnlyAfterTheBillAndByItsOrganisationFunction() {
        FormView view = open();
        // Before any bill is picked, the organisation F7 is cancelled with a tip.
        BeforeF7SelectEvent before = view.fireBeforeF7Select("orgunitid", "bos_org");
        assertTrue(before.isCancel());
        assertEquals(1, view.getNoticeTexts(Notice.TIP).size());

        view = openWithBill();
        BeforeF7SelectEvent after = view.fireBeforeF7Select("orgunitid", "bos_org");
        assertFalse(after.isCancel());
        assertNotNull(after.getFormShowParameter());
        // Once a bill is chosen, the picker is opened with the bill's organisation function "01".
        assertEquals("01", after.getFormShowParameter().getCustomParam("orgFuncId"));
    }
}
