/*
 * Drives the wf_role form through FormHost as users 51 and 52 and checks what its page does. It
 * covers the defaults of a new role, members added from the user list with their departments, and
 * the dimension columns and values of a stored role. It also covers dimension settings handed back
 * from wf_roledimension, the position picker filter, and the org right needed to save. Shared rows
 * are stored once: a project, two orgs with their structures, and the two users with their main
 * jobs.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.Rows.load;
import static kd.bos.workflow.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notice;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WorkflowRolePluginTest {

    /**
     * Role dimension setting: the org column is off and dimension1 is bound to bd_project, so a
     * member's numberdimension1 of "P1" resolves to project 71.
     */
    private static final String DIMENSIONS = "{\"isOrgFieldEnable\":false,\"dimensions\":"
        + "[{\"index\":\"dimension1\",\"entityNumber\":\"bd_project\"}]}";

    @BeforeAll
    static void host() {
        // Its name "Project" is what the dimension1 column header shows.
        save("bos_formmeta", "number", "bd_project", "name", "Project", "modeltype", "BaseFormModel");
        save("bd_project", "id", 71L, "number", "P1", "name", "Apollo");
        save("bos_org", "id", 61L, "name", "Sales");
        save("bos_org", "id", 62L, "name", "Plant");
        save("bos_org_structure", "id", 63L, "org", 61L, "view", 1L, "fullname", "HQ_Sales");
        // Org 62 has a structure only in view 15 and an admin structure named "HQ_Plant"; a member
        // row for it shows "HQ_Plant", not "Plant".
        save("bos_org_structure", "id", 65L, "org", 62L, "view", 15L, "fullname", "Plant");
        save("bos_adminorg_structure", "id", 64L, "org", 62L, "fullname", "HQ_Plant");
        // Ann's main job is in org 61 with structure 63, which gives her rows org 61 and the full
        // name "HQ_Sales".
        DynamicObject ann = save("bos_user", "id", 51L, "name", "Ann", "number", "U51", "enable", "1");
        DynamicObject annJob = ann.getDynamicObjectCollection("entryentity").addNew();
        annJob.set("ispartjob", false);
        annJob.set("dpt", load("bos_org", 61L));
        annJob.set("orgstructure", load("bos_org_structure", 63L));
        SaveServiceHelper.save(new DynamicObject[] { ann });
        // Bob is a super administrator whose main job is in org 62 and names no org structure.
        DynamicObject bob = save("bos_user", "id", 52L, "name", "Bob", "number", "U52", "enable", "1",
            "issuperadmin", true);
        DynamicObject bobJob = bob.getDynamicObjectCollection("entryentity").addNew();
        bobJob.set("ispartjob", false);
        bobJob.set("dpt", load("bos_org", 62L));
        SaveServiceHelper.save(new DynamicObject[] { bob });
    }

    /**
     * Each test starts as Ann; only the first one switches to Bob.
     */
    @BeforeEach
    void ann() {
        RequestContext.get().setUserId("51");
    }

    /**
     * Opens a new role when pkId is null, else the stored role with that id in edit mode.
     */
    private static FormView open(Object pkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("wf_role");
        if (pkId != null) {
            parameter.setPkId(pkId);
            parameter.setBillStatus(BillOperationStatus.EDIT);
        }
        return (FormView) FormHost.open(parameter);
    }

    /** A stored role with one member of the org whose project dimension is kept by its number. */
    private static long role(long id, String roleDimension) {
        // The role's org unit is 61; the org right checks in the last test hinge on it.
        DynamicObject role = save("wf_role", "id", id, "number", "R" + id, "roledimension", roleDimension,
            "orgunit", load("bos_org", 61L));
        DynamicObject member = role.getDynamicObjectCollection("roleentry").addNew();
        member.set("user", load("bos_user", 51L));
        member.set("org", load("bos_org", 61L));
        member.set("functiontype", 1L);
        member.set("numberdimension1", "P1");
        SaveServiceHelper.save(new DynamicObject[] { role });
        return id;
    }

    @Test
    void aNewRoleIsManagedByItsCreatorButTheSuperAdministratorCannotSaveIt() {
        RequestContext.get().setUserId("52");
        FormView view = open(null);

        // The manager defaults to the creator, yet saving is disabled for the super administrator,
        // and the sub-org, dimension and setting controls stay hidden.
        assertEquals(52L, ((DynamicObject) view.getModel().getValue("manager")).getPkValue());
        assertEquals(Boolean.FALSE, view.getControlProperty("btn_save", "enable"));
        assertEquals(Boolean.FALSE, view.getControlProperty("includadminsub", "visible"));
        assertEquals(Boolean.FALSE, view.getControlProperty("showvaluedimension1", "visible"));
        assertEquals(Boolean.FALSE, view.getControlProperty("setting", "visible"));
    }

    @Test
    void addedUsersBringTheirDepartmentsAndOnlySelectedRowsAreDeleted() {
        FormView view = open(null);
        view.fireItemClick("toolbarap", "item_add");
        ListShowParameter users = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_user", users.getBillFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(51L));
        picked.add(new ListSelectedRow(52L));
        // The closing list hands back users 51 and 52, which become two member rows in that order.
        view.fireClosedCallBack("wf_role", picked);

        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("roleentry"));
        assertEquals(61L, ((DynamicObject) model.getValue("org", 0)).getPkValue());
        assertEquals("HQ_Sales", model.getValue("fullname", 0));
        assertEquals(1L, model.getValue("functiontype", 0));
        assertEquals("HQ_Plant", model.getValue("fullname", 1));
        // Bob's row gets "superior" as its alternate type and its alternate user cell is disabled;
        // the "@1" suffix addresses row 1.
        assertEquals("superior", model.getValue("alternatetype", 1));
        assertEquals(Boolean.FALSE, view.getControlProperty("alternateuser", "enable@1"));

        // With no row selected, delete only shows one tip and keeps both rows.
        view.fireItemClick("toolbarap", "item_delete");
        assertEquals(1, view.getNoticeTexts(Notice.TIP).size());
        ((EntryGrid) view.getControl("roleentry")).getEntryState().setSelectedRows(0);
        view.fireItemClick("toolbarap", "item_delete");
        assertEquals(1, model.getEntryRowCount("roleentry"));
        assertEquals(52L, ((DynamicObject) model.getValue("user", 0)).getPkValue());
    }

    /** The full name the first member gets when the user picks org 61 in the org tree of view 1. */
    private static Object pickOrg61(FormView view) {
        // Tells the org picker that its tree is view 1, so org 61 maps to structure 63.
        view.getPageCache().put("orgF7SelViewTreeType", "1");
        ((EntryGrid) view.getControl("roleentry")).getEntryState().setFocusRow(0);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(61L));
        view.fireAfterF7Select("org", picked);
        return view.getModel().getValue("fullname", 0);
    }

    @Test
    void aStoredRoleShowsItsDimensionsWithTheirCurrentValues() {
        FormView view = open(role(910L, DIMENSIONS));

        // isOrgFieldEnable is false in DIMENSIONS, so the org column is hidden; only dimension1 is
        // bound, so dimension2 stays hidden.
        assertEquals(Boolean.FALSE, view.getControlProperty("org", "visible"));
        assertEquals(Boolean.TRUE, view.getControlProperty("showvaluedimension1", "visible"));
        assertEquals(Boolean.FALSE, view.getControlProperty("showvaluedimension2", "visible"));
        assertEquals("Project", String.valueOf(view.getControlProperty("roleentry", "showvaluedimension1.header")));
        // The stored number "P1" resolves to project 71 and its name "Apollo".
        assertEquals(71L, view.getModel().getValue("dimension1", 0));
        assertEquals("Apollo", view.getModel().getValue("showvaluedimension1", 0));
        assertEquals("HQ_Sales", view.getModel().getValue("fullname", 0));
        assertEquals("HQ_Sales", pickOrg61(view));
        // a page opened after the org is renamed shows its new full name
        DynamicObject structure = load("bos_org_structure", 63L);
        structure.set("fullname", "HQ_Sales_East");
        SaveServiceHelper.save(new DynamicObject[] { structure });
        assertEquals("HQ_Sales_East", pickOrg61(open(910L)));
        // Puts the name back so later tests still read "HQ_Sales".
        structure.set("fullname", "HQ_Sales");
        SaveServiceHelper.save(new DynamicObject[] { structure });

        // Clicking the shown value of a dimension opens a list picker of its entity.
        view.fireClick("showvaluedimension1");
        ListShowParameter projects = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bd_project", projects.getBillFormId());
        assertEquals("bos_listf7", projects.getFormId());
    }

    @Test
    void settingDimensionsShowsTheirColumnsAndKeepsTheValuesOfTheSameEntity() {
        FormView view = open(role(920L, DIMENSIONS));
        view.fireItemClick("toolbarap", "setting");
        assertEquals("wf_roledimension", view.getShownForms().get(0).getFormId());

        String withOrg = "{\"isOrgFieldEnable\":true,\"dimensions\":"
            + "[{\"index\":\"dimension1\",\"entityNumber\":\"bd_project\"}]}";
        // The setting page hands its JSON back through this callback; the role keeps the JSON as
        // is, and the org column now shows.
        view.fireClosedCallBack("dimensionCallback", withOrg);
        assertEquals(withOrg, view.getModel().getValue("roledimension"));
        assertEquals(Boolean.TRUE, view.getControlProperty("org", "visible"));
        assertEquals("Apollo", view.getModel().getValue("showvaluedimension1", 0));

        // Moving the same entity from dimension1 to dimension3 carries the value over and clears
        // the old column.
        view.fireClosedCallBack("dimensionCallback", "{\"isOrgFieldEnable\":true,\"dimensions\":"
            + "[{\"index\":\"dimension3\",\"entityNumber\":\"bd_project\"}]}");
        assertEquals("Apollo", view.getModel().getValue("showvaluedimension3", 0));
        assertNull(view.getModel().getValue("showvaluedimension1", 0));
    }

    @Test
    void aPositionIsPickedOnlyAmongThePositionsOfTheRowsUser() {
        FormView view = open(null);
        view.getModel().batchCreateNewEntryRow("roleentry", 1);
        // A row without a user cancels the position picker with an error notice.
        assertTrue(view.fireBeforeF7Select("userposition", "bos_userposition").isCancel());
        assertEquals(1, view.getNoticeTexts(Notice.ERROR).size());

        view.getModel().setValue("user", 51L, 0);
        // Once the row has user 51, the picker is filtered to that user's positions.
        assertEquals(new QFilter("user.id", "=", 51L).toString(),
            view.fireBeforeF7Select("userposition", "bos_userposition").getCustomQFilters().get(0).toString());
    }

    @Test
    void savingNeedsTheRightOnTheOrgAndLogsTheChangeOfAReferencedRole() {
        // A role with no dimension setting, which the record row marks as referenced as a workflow
        // role.
        long id = role(930L, null);
        save("wf_basedatarefrecord", "value", id, "type", "workflowRole");
        FormView view = open(id);
        // Ann administers only org 62, not the role's org 61, so saving fails with one error
        // notice.
        save("wf_adminorg", "user", 51L, "org", 62L);
        assertNull(view.fireOperation("save"));
        assertEquals(1, view.getNoticeTexts(Notice.ERROR).size());

        // With org 61 granted and row 0 edited, saving succeeds, writes a change log of type
        // "role" for the role id, and opens the list of reference records.
        save("wf_adminorg", "user", 51L, "org", 61L);
        view.getModel().setValue("alternatetype", "designatedPerson", 0);
        assertTrue(view.fireOperation("save").isSuccess());
        assertTrue(QueryServiceHelper.exists("wf_basedatachangelog",
            new QFilter[] { new QFilter("dataid", "=", String.valueOf(id)), new QFilter("type", "=", "role") }));
        assertEquals("wf_basedatarefrecord", ((ListShowParameter) view.getShownForms().get(0)).getBillFormId());
    }
}
