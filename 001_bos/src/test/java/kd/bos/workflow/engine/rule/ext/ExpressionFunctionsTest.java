/*
 * Checks two expression functions that read a comma-separated list of ids. ManagerRoleImpl turns
 * org ids into the workflow roles of the users in charge of those orgs. UPositionParseImpl turns
 * user ids into the names of their main positions. row() saves an entity from name/value pairs and
 * returns the saved object, and roleOf() saves a wf_role whose single entry is the given user.
 * Input that is not made of whole-number ids fails with the condition parse error.
 */
package kd.bos.workflow.engine.rule.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.exception.WFErrorCode;

class ExpressionFunctionsTest {

    /**
     * Returns the object rather than its key, so tests can read the generated id.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    private static DynamicObject roleOf(DynamicObject user) {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        role.getDynamicObjectCollection("roleentry").addNew().set("user", user.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] { role });
        return role;
    }

    @Test
    void managersOfOrgsGiveTheirWorkflowRoles() {
        DynamicObject sales = row("bos_org", "name", "销售部");
        DynamicObject plant = row("bos_org", "name", "车间");
        DynamicObject boss = row("bos_user", "name", "boss");
        DynamicObject foreman = row("bos_user", "name", "foreman");
        DynamicObject clerk = row("bos_user", "name", "clerk");
        row("bos_userposition", "user", boss.getLong("id"), "org", sales.getLong("id"), "isincharge", true);
        row("bos_userposition", "user", foreman.getLong("id"), "org", plant.getLong("id"), "isincharge", true);
        // The clerk is in sales but not in charge, so the clerk's role must not show up.
        row("bos_userposition", "user", clerk.getLong("id"), "org", sales.getLong("id"), "isincharge", false);
        DynamicObject bossRole = roleOf(boss);
        DynamicObject foremanRole = roleOf(foreman);
        // The clerk also gets a role, so leaving it out depends on isincharge and not on a missing
        // role.
        roleOf(clerk);

        // The ids are joined as "salesId,plantId", and the first argument is null.
        Object roles = new ManagerRoleImpl().parseExpression(null, sales.getLong("id") + "," + plant.getLong("id"));

        // The result is a single string of role ids joined by commas, in the order the orgs were
        // given.
        assertEquals(bossRole.getString("id") + "," + foremanRole.getString("id"), roles);
    }

    @Test
    void usersGiveTheirMainPositions() {
        DynamicObject a = row("bos_user", "name", "a");
        DynamicObject b = row("bos_user", "name", "b");
        row("bos_userposition", "user", a.getLong("id"), "position", new LocaleString("会计"), "ispartjob", false);
        row("bos_userposition", "user", b.getLong("id"), "position", new LocaleString("出纳"), "ispartjob", true);
        // User b has a part-time position and a main position; only the one with ispartjob false
        // counts.
        row("bos_userposition", "user", b.getLong("id"), "position", new LocaleString("经理"), "ispartjob", false);

        // Expected output: a's main position, then b's, joined by a comma.
        assertEquals("会计,经理", new UPositionParseImpl().parseExpression(null, a.getLong("id") + "," + b.getLong("id")));
    }

    @Test
    void idsThatAreNotNumbersAreConditionParseErrors() {
        // A single bad element such as "x" fails the whole call, and a Double argument fails for
        // positions.
        KDException roleError = assertThrows(KDException.class, () -> new ManagerRoleImpl().parseExpression(null, "1,x"));
        assertEquals(WFErrorCode.conditionParseError(), roleError.getErrorCode());
        KDException positionError = assertThrows(KDException.class, () -> new UPositionParseImpl().parseExpression(null, 1.5d));
        assertEquals(WFErrorCode.conditionParseError(), positionError.getErrorCode());
    }
}
