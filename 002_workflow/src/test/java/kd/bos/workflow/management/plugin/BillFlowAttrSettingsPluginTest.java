/*
 * Drives the wf_billflowattrsettings form, which ties a bill entity to its approval subject, its
 * PC and mobile pages, its main and organisation fields, record-filter plugin and business field
 * mappings, and stores them as a wf_billsubjectmodel row. Before all tests, it creates a current
 * user with a permission row for that entity, three bills whose metadata holds a text billno and a
 * basedata org field, and a mobile form linked to the loan bill. Each test opens the form through
 * FormHost: with no parameters for a new setting, or with type "update" and pkId to load a stored
 * row. Events are fired the way the client would send them, and the checks look at model values,
 * control properties, notices, shown forms and the rows saved in wf_billsubjectmodel and in the
 * configuration-centre entry workflow.task.needUpdateExtFieldEntitynumbers.
 */
package kd.bos.workflow.management.plugin;

import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BillFlowAttrSettingsPluginTest {

    @BeforeAll
    static void host() {
        save("bos_user", "id", 91L, "name", "Ann", "number", "U91", "enable", "1");
        // The request runs as user 91, the user who gets the permission row just below.
        RequestContext.get().setUserId("91");
        // The application id and the permission item are stored exactly as given.
        save("perm_userpermission", "user", 91L, "bizapp", "a479ec06000000ac", "entity", "wf_billsubjectmodel",
            "permitem", "0=KX5+QVF5+R");
        bill(81L, "er_loan", "Loan");
        bill(82L, "er_trip", "Trip");
        bill(83L, "er_cost", "Cost");
        // Its entityid "81" links this mobile form to the loan bill, so picking er_loan also fills
        // the mobile page combo.
        save("bos_formmeta", "number", "er_loan_mob", "name", "Loan on mobiles", "modeltype", "MobileBillFormModel",
            "entityid", "81");
    }

    /**
     * The id doubles as the entity id, as a string. The metadata is saved once more after its
     * field rows are added, so they are stored with it.
     */
    private static void bill(long id, String number, String name) {
        DynamicObject meta = save("bos_formmeta", "id", id, "number", number, "name", name, "modeltype",
            "BillFormModel", "entityid", String.valueOf(id));
        field(meta, "billno", "Bill no", "text");
        // The org field refers to bos_org, which the form then offers as an organisation field.
        field(meta, "org", "Org", "basedata").set("baseentity", "bos_org");
        SaveServiceHelper.save(new DynamicObject[] { meta });
    }

    /**
     * Returns the new field row so the caller can set more properties on it, such as baseentity.
     */
    private static DynamicObject field(DynamicObject meta, String key, String name, String type) {
        DynamicObject field = meta.getDynamicObjectCollection("fields").addNew();
        field.set("key", key);
        field.set("name", name);
        field.set("type", type);
        return field;
    }

    private static FormView open(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_billflowattrsettings");
        parameter.setCustomParams(params);
        return (FormView) FormHost.open(parameter);
    }

    /**
     * Builds the value the entity picker returns on close: the id as a string, plus the number and
     * the name.
     */
    private static Map<String, Object> entity(long id, String number, String name) {
        Map<String, Object> picked = new HashMap<>();
        picked.put("id", String.valueOf(id));
        picked.put("number", number);
        picked.put("name", name);
        return picked;
    }

    /**
     * Builds the value the subject dialog returns: a sample string and a billSubject list holding
     * one expression part.
     */
    private static Map<String, Object> subject(String expression) {
        Map<String, Object> part = new HashMap<>();
        part.put("type", "expression");
        part.put("customSubject", expression);
        List<Map<String, Object>> parts = new ArrayList<>();
        parts.add(part);
        Map<String, Object> ret = new HashMap<>();
        ret.put("sample", expression);
        ret.put("billSubject", parts);
        return ret;
    }

    @SuppressWarnings("unchecked")
    private static List<ComboItem> items(FormView view, String key) {
        // The combo items are read back as a raw property, hence the unchecked cast.
        return (List<ComboItem>) view.getControlProperty(key, "comboItems");
    }

    @Test
    void aPickedBillOffersItsPagesFieldsAndOrgsAndItsSubjectShowsAsASample() {
        FormView view = open(new HashMap<>());
        // With no bill picked yet, the subject click only gives a tip and opens no dialog, so the
        // picker that opens next is shown form 0.
        view.fireClick("sv_customsubject");
        assertEquals(1, view.getNoticeTexts(Notice.TIP).size());
        view.fireClick("entrabillname");
        assertEquals("wf_selectentities", view.getShownForms().get(0).getFormId());

        view.fireClosedCallBack("entrabillname", entity(81L, "er_loan", "Loan"));
        assertEquals("Loan", view.getModel().getValue("entrabillname"));
        // Page combo values have the form "number_split_name": er_loan plus Loan, and the mobile
        // er_loan_mob plus "Loan on mobiles".
        assertEquals("er_loan_split_Loan", view.getModel().getValue("pcpagecombo"));
        assertEquals("er_loan_mob_split_Loan on mobiles", view.getModel().getValue("mobpagecombo"));
        // Both bill fields, billno and org, are offered as main field, and the org basedata field
        // appears as the organisation option "ENTI_org".
        assertEquals(2, items(view, "mainfield").size());
        assertEquals("ENTI_org", items(view, "referorganization").get(0).getValue());

        view.fireClick("sv_customsubject");
        FormShowParameter dialog = view.getShownForms().get(1);
        assertEquals("wf_tasksubject", dialog.getFormId());
        // The subject dialog is told which entity's fields to offer.
        assertEquals("er_loan", dialog.getCustomParam("entityNumber"));
        view.fireClosedCallBack("sv_customsubject", subject("${billno} to approve"));
        // The sample replaces ${billno} with the field's name, "Bill no", while the raw expression
        // is kept in sv_customsubject.
        assertEquals("Bill no to approve", view.getModel().getValue("sample"));
        assertEquals("${billno} to approve", view.getModel().getValue("sv_customsubject"));
    }

    @Test
    void okSavesTheSettingsAndMarksTheMappedFieldsForUpdate() {
        FormView view = open(new HashMap<>());
        view.fireClosedCallBack("entrabillname", entity(82L, "er_trip", "Trip"));
        view.fireClick("btnok");
        // OK without a subject fails with one error, and the form stays open for the rest of the
        // test.
        assertEquals(1, view.getNoticeTexts(Notice.ERROR).size());

        view.fireClosedCallBack("sv_customsubject", subject("${billno}"));
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("fieldlist", "billno");
        // Maps billno into task column text1, for the wf_task scope.
        mapping.put("mapping", "text1");
        mapping.put("scope", "wf_task");
        List<Map<String, Object>> mappings = new ArrayList<>();
        mappings.add(mapping);
        Map<String, Object> returned = new HashMap<>();
        returned.put("businessfieldmapping", mappings);
        view.fireClosedCallBack("businessfieldmapping", returned);
        view.fireClick("btnok");

        // The saved row is found by billid as the string "82". Both entitynumber and formkey come
        // from the picked bill.
        DynamicObject saved = QueryServiceHelper.queryOne("wf_billsubjectmodel", "entitynumber,formkey,mainfield",
            new QFilter[] { new QFilter("billid", "=", "82") });
        assertEquals("er_trip", saved.getString("entitynumber"));
        assertEquals("er_trip", saved.getString("formkey"));
        assertTrue(view.isClosed());
        DynamicObject conf = QueryServiceHelper.queryOne("wf_confcenter", "value",
            new QFilter[] { new QFilter("key", "=", "workflow.task.needUpdateExtFieldEntitynumbers") });
        // The configuration value is JSON nesting entity, then scope, then field, so er_trip now
        // lists billno under wf_task.
        assertTrue(conf.getString("value").contains("\"er_trip\":{\"wf_task\":{\"billno\""));
    }

    @Test
    void storedSettingsOpenForUpdateAndAPickedBillWithSettingsLoadsThemOnceAgreed() {
        // The plugin is stored as JSON with type and id; the form shows it as
        // "x.RecordFilter(class)".
        DynamicObject stored = save("wf_billsubjectmodel", "billid", "83", "entitynumber", "er_cost", "billname",
            "Cost", "billsubjectname", "${billno}", "billsubject", "[{\"type\":\"expression\",\"customSubject\":\"${billno}\"}]",
            "filterapprovalrecordplugin", "{\"type\":\"class\",\"id\":\"x.RecordFilter\"}");
        Map<String, Object> params = new HashMap<>();
        params.put("type", "update");
        params.put("pkId", String.valueOf(stored.getPkValue()));
        FormView view = open(params);
        // In update mode the bill can no longer be changed, and the sample is rebuilt from the
        // stored subject.
        assertEquals(Boolean.FALSE, view.getControlProperty("entrabillname", "enable"));
        assertEquals("Bill no", view.getModel().getValue("sample"));
        assertEquals("x.RecordFilter(class)", view.getModel().getValue("approvalrecordplugin"));

        // Clearing the shown plugin text also clears the hidden value field that holds the plugin
        // JSON.
        view.firePropertyChanged("approvalrecordplugin", "x.RecordFilter(class)", "", -1);
        assertEquals("", view.getModel().getValue("approvalrecordpluginval"));

        FormView fresh = open(new HashMap<>());
        fresh.fireClosedCallBack("entrabillname", entity(83L, "er_cost", "Cost"));
        // Bill 83 already has stored settings, so picking it asks for confirmation instead of
        // loading them straight away.
        assertEquals("setPageDataByEntraBill", fresh.getNotices().get(0).getCallBack().getCallBackId());
        // Only after Yes does the stored subject fill the form and the bill picker lock, the same
        // as in update mode.
        fresh.fireConfirmCallBack("setPageDataByEntraBill", MessageBoxResult.Yes);
        assertEquals("${billno}", fresh.getModel().getValue("sv_customsubject"));
        assertEquals(Boolean.FALSE, fresh.getControlProperty("entrabillname", "enable"));
    }

    @Test
    void removingTheMappingTakesTheBillOffTheConfigurationCentre() {
        bill(84L, "er_fee", "Fee");
        String mapping = "[{\"fieldlist\":\"billno\",\"mapping\":\"text1\",\"scope\":\"wf_task\"}]";
        DynamicObject stored = save("wf_billsubjectmodel", "billid", "84", "entitynumber", "er_fee", "billname", "Fee",
            "billsubjectname", "${billno}", "billsubject", "[{\"type\":\"expression\",\"customSubject\":\"${billno}\"}]",
            "businessfieldmappinginfo", mapping);
        QFilter[] key = { new QFilter("key", "=", "workflow.task.needUpdateExtFieldEntitynumbers") };
        // The entry is deleted first, so only one row holds the key and queryOne below reads the
        // list seeded here.
        DeleteServiceHelper.delete("wf_confcenter", key);
        save("wf_confcenter", "type", "global", "key", "workflow.task.needUpdateExtFieldEntitynumbers", "value",
            "{\"er_fee\":{\"wf_task\":{\"billno\":1}},\"er_loan\":{\"wf_task\":{\"billno\":1}}}");
        Map<String, Object> params = new HashMap<>();
        params.put("type", "update");
        params.put("pkId", String.valueOf(stored.getPkValue()));
        FormView view = open(params);

        // Clearing the mapping and pressing OK takes er_fee off the list, while er_loan, whose
        // settings are not opened here, stays on it.
        view.firePropertyChanged("businessfieldmapping", mapping, "", -1);
        view.fireClick("btnok");

        String listed = QueryServiceHelper.queryOne("wf_confcenter", "value", key).getString("value");
        assertFalse(listed.contains("er_fee"));
        assertTrue(listed.contains("er_loan"));
    }

    @Test
    void settingsOfABillWhoseMetadataIsGoneDoNotOpen() {
        // The stored row names an entity that has no form metadata.
        DynamicObject stored = save("wf_billsubjectmodel", "billid", "89", "entitynumber", "er_gone");
        Map<String, Object> params = new HashMap<>();
        params.put("type", "update");
        params.put("pkId", String.valueOf(stored.getPkValue()));
        FormView view = open(params);
        // Opening the form reports an error but does not close it.
        assertNotNull(view.getNoticeTexts(Notice.ERROR).get(0));
        assertFalse(view.isClosed());
    }
}
