/*
 * Tests getParticipantDisplayValue, which maps each user id to a localized display text. With no
 * format given, a user shows as name and main-job position joined by "|", and a user without a
 * position shows the name alone. With a format of name, position and department placeholders, and
 * a bill whose subject model names its reference org field, a user with several jobs is shown in
 * the job whose org lies under the bill's org in the admin structure.
 */
package kd.bos.workflow.engine.impl.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ParticipantExpressionParsingTest {

    private static DynamicObject row(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    /**
     * Keeps the users in the given order.
     */
    private static DynamicObjectCollection users(DynamicObject... users) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        for (DynamicObject user : users) {
            col.add(user);
        }
        return col;
    }

    /**
     * If the user's id is missing from the map, get returns null and this throws a
     * NullPointerException.
     */
    private static String text(Map<Long, ILocaleString> values, DynamicObject user) {
        return values.get(user.getLong("id")).getLocaleValue();
    }

    @Test
    void eachUserIsShownByNameAndMainPosition() {
        DynamicObject dept = row("bos_org", "name", new LocaleString("销售部"));
        DynamicObject li = row("bos_user", "name", new LocaleString("李雷"), "number", "li");
        DynamicObject han = row("bos_user", "name", new LocaleString("韩梅"), "number", "han");
        // One main job and one part-time job in the same department.
        row("bos_userposition", "user", li.getLong("id"), "org", dept.getLong("id"), "position",
                new LocaleString("销售经理"), "ispartjob", false);
        row("bos_userposition", "user", li.getLong("id"), "org", dept.getLong("id"), "position",
                new LocaleString("质检员"), "ispartjob", true);

        Map<Long, ILocaleString> values = ParticipantExpressionParsing.getParticipantExpressionParsing()
                .getParticipantDisplayValue(users(li, han), null, null, null, null);

        // The main job's position is shown, not the part-time one.
        assertEquals("李雷|销售经理", text(values, li));
        // with no position the default format drops the empty part
        assertEquals("韩梅", text(values, han));
    }

    @Test
    void aUserWithSeveralJobsIsShownInTheJobUnderTheBillsReferenceOrg() {
        DynamicObject head = row("bos_org", "name", new LocaleString("总部"));
        DynamicObject plant = row("bos_org", "name", new LocaleString("一车间"));
        DynamicObject office = row("bos_org", "name", new LocaleString("办公室"));
        // "h!p" places the plant under head; office is a separate top-level org.
        row("bos_adminorg_structure", "org", head.getLong("id"), "level", 1, "longnumber", "h");
        row("bos_adminorg_structure", "org", plant.getLong("id"), "level", 2, "longnumber", "h!p");
        row("bos_adminorg_structure", "org", office.getLong("id"), "level", 1, "longnumber", "o");
        DynamicObject wang = row("bos_user", "name", new LocaleString("王五"), "number", "wang");
        row("bos_userposition", "user", wang.getLong("id"), "org", office.getLong("id"), "position",
                new LocaleString("主任"), "ispartjob", false);
        row("bos_userposition", "user", wang.getLong("id"), "org", plant.getLong("id"), "position",
                new LocaleString("班长"), "ispartjob", true);
        // pe_expense's reference org is read from its org field.
        row("wf_billsubjectmodel", "entitynumber", "pe_expense", "referorganization", "org");
        DynamicObject bill = row("pe_expense", "org", head);

        Map<Long, ILocaleString> values = ParticipantExpressionParsing.getParticipantExpressionParsing()
                .getParticipantDisplayValue(users(wang), null, new LocaleString("{name}-{position}-{dpt}"),
                        "pe_expense", bill.getString("id"));

        // The part-time job wins because its org, the plant, lies under the bill's org, head, and
        // {dpt} shows that job's org name.
        assertEquals("王五-班长-一车间", text(values, wang));
    }
}
