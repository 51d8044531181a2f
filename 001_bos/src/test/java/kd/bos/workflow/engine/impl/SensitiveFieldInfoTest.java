/*
 * Checks getSensitiveFieldInfo against a configuration row that names er_loan's sensitive fields.
 * Setting the base data field to a freshly loaded copy of the same user is no change. Changing
 * billno is one change that reports the stored old value. A bill type without such a row reports
 * no change even when its billno differs.
 */
package kd.bos.workflow.engine.impl;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.load;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;

class SensitiveFieldInfoTest {

    /**
     * Runs the task service check with the fixed arguments "approve", "AuditTask" and null, for
     * the given table and in-memory bill.
     */
    private static SensitiveFieldInfo check(String table, DynamicObject bill) {
        return CONFIG.getTaskService().getSensitiveFieldInfo(table, bill, "approve", "AuditTask", null);
    }

    @Test
    void aBaseDataFieldCountsByItsIdAndABillWithoutSettingsHasNone() {
        // The value lists both fields, applier and billno, separated by a comma and a space.
        save("wf_confcenter", "key", "workflow.sensitiveFields.er_loan", "value", "applier, billno");
        save("bos_user", "id", 1501L, "name", "Ann", "number", "A01", "enable", "1");
        Object loanId = save("er_loan", "applier", load("bos_user", 1501L), "billno", "L1").getPkValue();
        DynamicObject loan = load("er_loan", loanId);
        // This is a new object with the same id as the stored applier, so the test expects the
        // field to be compared by id and not by object.
        loan.set("applier", load("bos_user", 1501L));
        assertFalse(check("t_er_loan", loan).getIsSensitiveChange());

        loan.set("billno", "L2");
        SensitiveFieldInfo changed = check("t_er_loan", loan);
        assertTrue(changed.getIsSensitiveChange());
        assertEquals(1, changed.getChangedFields().size());
        assertEquals("L1", changed.getChangedFields().get(0).get("oldValue"));

        // er_trip has no workflow.sensitiveFields row, so its billno edit from T1 to T2 is not
        // counted.
        DynamicObject trip = load("er_trip", save("er_trip", "billno", "T1").getPkValue());
        trip.set("billno", "T2");
        assertFalse(check("t_er_trip", trip).getIsSensitiveChange());
    }
}
