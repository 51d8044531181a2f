/*
 * Checks WfUtils and the event helpers against rows saved in the store. It covers user lookups,
 * repeated-name display, entity names per bill type, config centre switches and app logging. It
 * also covers licence errors, decision and vote rules, attribute change capture and loading
 * business objects. save builds a DynamicObject from alternating field names and values and saves
 * it. Some tests instead insert directly into workflow tables with DB.execute.
 */
package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

class WfUtilsTest {

    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    @Test
    void usersAreReadFromTheStore() {
        // Ann is enabled and Bob is not, so filterEnableUsers keeps only 11, while getUsersName
        // joins both names with a comma regardless of state.
        save("bos_user", "id", 11L, "name", "Ann", "number", "A01", "enable", "1");
        save("bos_user", "id", 12L, "name", "Bob", "number", "B01", "enable", "0");
        assertEquals("Ann", WfUtils.findUserName(11L).getLocaleValue());
        assertEquals("A01", WfUtils.findUserById(11L).getNumber());
        assertEquals("Ann,Bob", WfUtils.getUsersName(Arrays.asList(11L, 12L)));
        assertEquals(Arrays.asList(11L), WfUtils.filterEnableUsers(new ArrayList<>(Arrays.asList(11L, 12L))));
        // An unknown user yields an empty name rather than null.
        assertEquals("", WfUtils.findUserName(99L).toString());
    }

    @Test
    void repeatedUserNamesComeFromTheRepeatTable() {
        // A row of name and locale marks "Li" as a repeated name, so Li's display name gets the
        // user number appended, "Li(L07)"; "Carl" has no row and is not repeated.
        DB.execute(DBRoute.workflow, "insert into t_wf_secuserrepeat values (?, ?)", new Object[] { "Li", "zh_CN" });
        save("bos_user", "id", 21L, "name", "Li", "number", "L07", "enable", "1");
        assertTrue(WfUtils.isUserNameRepeat("Li", 21L));
        assertFalse(WfUtils.isUserNameRepeat("Carl", 21L));
        assertEquals("Li(L07)", WfUtils.findUserName(21L).getLocaleValue());
    }

    @Test
    void entityPropertiesAreGroupedByBillType() {
        String sql = "insert into t_wf_task (fid, fentitynumber, fbilltype, fentityname) values (?, ?, ?, ?)";
        // Three task rows give two bill types, so two entries come back: the stored names are
        // replaced by the form's name for er_bill and the bill type's name for er_bill_travel,
        // under camel-case keys.
        DB.execute(DBRoute.workflow, sql, new Object[] { 1L, "er_bill", "er_bill", "stale" });
        DB.execute(DBRoute.workflow, sql, new Object[] { 2L, "er_bill", "er_bill_travel", "stale" });
        DB.execute(DBRoute.workflow, sql, new Object[] { 3L, "er_bill", "er_bill", "other" });
        save("bos_formmeta", "number", "er_bill", "name", "Expense");
        save("bos_billtype", "number", "er_bill_travel", "name", "Travel");
        List<Map<String, Object>> props = WfUtils.getEntityProperties(
                "select fbilltype billtype, fentityname entityname, fentitynumber entitynumber from t_wf_task where fentitynumber = ?",
                new Object[] { "er_bill" });
        Map<Object, Object> names = new HashMap<>();
        props.forEach(p -> names.put(p.get("entityNumber"), p.get("entityName")));
        assertEquals(2, props.size());
        assertEquals("Expense", names.get("er_bill"));
        assertEquals("Travel", names.get("er_bill_travel"));
    }

    @Test
    void configCentreRowsDriveTheSettings() {
        // With no config row the value is null and the count falls back to 150; after the rows are
        // saved, 20 and the sync switch are read.
        assertNull(EvtConfigurationUtil.getConfigCenterVal("batchSendMessageMaxCount"));
        assertEquals(150, EvtConfigurationUtil.getBatchSendMessageMaxCount());
        assertFalse(WfUtils.isSyncRun());
        save("wf_confcenter", "key", "batchSendMessageMaxCount", "value", "20");
        save("wf_confcenter", "key", "workflow.runtime.sync", "value", "true");
        assertEquals(20, EvtConfigurationUtil.getBatchSendMessageMaxCount());
        assertTrue(WfUtils.isSyncRun());
    }

    @Test
    void appLogsGoToTheLogService() {
        WfUtils.addLog("wf_model", "publish", "published model m1");
        List<AppLogInfo> logs = LogServiceHelper.getLogs();
        // The newest log is the last in the list, and it carries the workflow app id.
        AppLogInfo log = logs.get(logs.size() - 1);
        assertEquals("wf_model", log.getBizObjID());
        assertEquals("publish", log.getOpName());
        assertEquals("published model m1", log.getOpDescription());
        assertEquals(WfUtils.APPIDFORWF, log.getBizAppID());
    }

    @Test
    void licenceErrorsShowOnlyTheirMessageAndTheLicenceIsChecked() {
        // An ordinary exception yields its full stack trace, and the licence exception only its
        // message; checkLicense is expected to throw in this environment.
        assertTrue(WfUtils.getExceptionStacktrace(new IllegalStateException("boom")).contains("at kd.bos"));
        WFEngineException licence = assertThrows(WFEngineException.class, WfUtils::checkLicense);
        assertEquals(WFErrorCode.licenseVerifyException().getCode(), licence.getErrorCode().getCode());
        assertEquals(licence.getMessage(), WfUtils.getExceptionStacktrace(licence));
    }

    @Test
    void decisionsAndVotes() {
        // The default is the option flagged as default, not the first one; a task with no options
        // has none.
        DecisionOption reject = new DecisionOption();
        reject.setNumber("reject");
        DecisionOption approve = new DecisionOption();
        approve.setNumber("approve");
        approve.setDefaultDecision(true);
        AuditTask task = new AuditTask();
        task.setDecisionOptions(java.util.Arrays.asList(reject, approve));
        assertSame(approve, WfUtils.getDefaultDecision(task));
        assertNull(WfUtils.getDefaultDecision(new AuditTask()));

        // With passByPercent at 60, 3 of 5 (60%) passes; an empty type fails, "2/3" passes 2 of 3
        // but not 1 of 3, any one vote passes, and an unknown type fails even at 9 of 9.
        assertTrue(WfUtils.isPassForVote("passByPercent", 60, null, 3, 5));
        assertFalse(WfUtils.isPassForVote("", 60, null, 2, 5));
        assertTrue(WfUtils.isPassForVote("passByFraction", 0, "2/3", 2, 3));
        assertFalse(WfUtils.isPassForVote("passByFraction", 0, "2/3", 1, 3));
        assertTrue(WfUtils.isPassForVote("passByAnyOne", 0, null, 1, 9));
        assertFalse(WfUtils.isPassForVote("other", 0, null, 9, 9));
        // With passByAnyOne and no passing vote the result is neither passed nor over; with one
        // passing vote it is both.
        assertEquals(Map.of("ispass", false, "isover", false),
                WfUtils.isPassByPassProportion("passByAnyOne", 0, null, 0, 1, 3));
        assertEquals(Map.of("ispass", true, "isover", true),
                WfUtils.isPassByPassProportion("passByAnyOne", 0, null, 1, 2, 3));
    }

    @Test
    void attributeChangesAreRecordedForSavedEntitiesOnly() {
        Map<String, AttributeModifyRecord> records = new HashMap<>();
        // The anonymous ware supplies only the record map and its clearing, so
        // gatherAttributeModifyRecord works on the local map.
        AttributeModifyRecordWare ware = new AttributeModifyRecordWare() {
            public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
                return records;
            }

            public void clearAttributesModifyRecords() {
                records.clear();
            }
        };
        DynamicObject saved = save("wf_task", "subject", "old", "priority", 1L);
        // Only the subject change on a saved object is kept: priority is set to its current value,
        // and the last call targets an unsaved object, so one record results.
        ware.gatherAttributeModifyRecord(saved, "subject", "new");
        ware.gatherAttributeModifyRecord(saved, "priority", 1L);
        ware.gatherAttributeModifyRecord(BusinessDataServiceHelper.newDynamicObject("wf_task"), "subject", "x");
        assertEquals(1, records.size());
        assertEquals("old", records.get("subject").getOldValue());
        assertEquals("new", records.get("subject").getNewValue());
    }

    @Test
    void businessObjectsAreLoadedFromTheStore() {
        DynamicObject bill = save("er_expense", "billno", "E-1");
        String key = String.valueOf(bill.getPkValue());
        // The bill loads with or without a field list, and an unknown key gives null.
        assertEquals("E-1", EvtUtils.findBusinessObject(key, "er_expense").getString("billno"));
        assertEquals("E-1", EvtUtils.findBusinessObject(key, "er_expense", "billno").getString("billno"));
        assertNull(EvtUtils.findBusinessObject("404", "er_expense"));
    }
}
