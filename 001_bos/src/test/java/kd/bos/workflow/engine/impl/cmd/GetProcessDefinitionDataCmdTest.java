/*
 * Checks paging and enrichment of process definition rows. Three definitions are saved with create
 * dates one second apart, out of order. The newest one is linked to a bill form, an org and two
 * conditional rules. The expected result is newest first, with startcondition taken only from a
 * processStartUp rule and the bill and org names looked up from their own entities. A second page
 * holds what is left.
 */
package kd.bos.workflow.engine.impl.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class GetProcessDefinitionDataCmdTest {

    /**
     * Saves one row of the entity from alternating field-name and value arguments, which must come
     * in pairs, and returns the new primary key.
     */
    private static Object save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj.getPkValue();
    }

    @Test
    void pageOfDefinitionsNewestFirstWithTheirStartConditionsBillsAndOrgs() {
        // All dates are offsets from one clock reading, so the order p_new, p_mid, p_old holds no
        // matter in which order the rows are saved.
        long now = System.currentTimeMillis();
        save("wf_processdefinition", "key", "p_old", "createdate", new Date(now - 2000));
        save("bos_formmeta", "id", "2XKQ4F0B9ZAM", "number", "er_bill", "name", new LocaleString("Expense"));
        save("bos_org", "id", 100L, "name", "HQ");
        Object newest = save("wf_processdefinition", "key", "p_new", "createdate", new Date(now), "entrabillid",
                "2XKQ4F0B9ZAM", "orgunitid", 100L);
        save("wf_processdefinition", "key", "p_mid", "createdate", new Date(now - 1000));
        save("wf_conditionalrule", "procdefid", newest, "showtext", "amount > 100", "type", "processStartUp");
        // A rule of another type on the same definition, which must not show up as its start
        // condition.
        save("wf_conditionalrule", "procdefid", newest, "showtext", "skip it", "type", "skip");
        ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();

        // Start 0 with size 2 gives the first two of three rows.
        DynamicObjectCollection page = config.getCommandExecutor().execute(new GetProcessDefinitionDataCmd(0, 2, null, null));
        assertEquals(2, page.size());
        assertEquals("p_new", page.get(0).getString("key"));
        assertEquals("amount > 100", page.get(0).getString("startcondition"));
        assertEquals("Expense", page.get(0).getString("entrabillname"));
        assertEquals("HQ", page.get(0).getString("orgunitname"));
        assertEquals("p_mid", page.get(1).getString("key"));
        // p_mid has no rules, so the field is null rather than empty text.
        assertNull(page.get(1).get("startcondition"));

        // Start 2 of three rows leaves one, the oldest, p_old.
        DynamicObjectCollection rest = config.getCommandExecutor().execute(new GetProcessDefinitionDataCmd(2, 2, null, "key"));
        assertEquals(1, rest.size());
        assertEquals("p_old", rest.get(0).getString("key"));
    }
}
