package kd.bos.workflow.engine.impl.cmd.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class UpdateForBatchAutoImportCmdTest {

    private static Object save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj.getPkValue();
    }

    private static Object[] taskRow(String businessKey) {
        return DB.query(DBRoute.workflow, "select fstarterid, fcreatedate from t_wf_task where fbusinesskey = ?",
                new Object[] { businessKey }, rs -> {
                    rs.next();
                    return new Object[] { rs.getObject(1), rs.getTimestamp(2) };
                });
    }

    @Test
    void autoImportedRowsGetSpreadDatesAndRotatingUsers() {
        List<Object> users = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            users.add(save("bos_user", "name", "u" + i));
        }
        for (int i = 1; i <= 3; i++) {
            save("wf_hiprocinst", "billno", "auto_import_" + i, "businesskey", "bk" + i);
            DB.execute(DBRoute.workflow, "insert into t_wf_task (fid, fbusinesskey) values (?, ?)", new Object[] { i, "bk" + i });
        }
        save("wf_hiprocinst", "billno", "manual_1", "businesskey", "bk9");
        DB.execute(DBRoute.workflow, "insert into t_wf_task (fid, fbusinesskey) values (9, 'bk9')");
        Object messageId = save("wf_msg_message", "content", "auto_import");
        DB.execute(DBRoute.workflow, "insert into t_wf_message (fid) values (?)", new Object[] { messageId });
        DB.execute(DBRoute.workflow, "insert into t_wf_msgreceiver (fmessageid) values (?)", new Object[] { messageId });

        Date start = new Date(1700000000000L);
        Date end = new Date(1700000000000L + 3000);
        ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        config.getCommandExecutor().execute(new UpdateForBatchAutoImportCmd(start, end, 2));

        for (int i = 1; i <= 3; i++) {
            Object[] row = taskRow("bk" + i);
            assertEquals(users.get((i - 1) % 2), row[0]);
            assertEquals(new Timestamp(start.getTime() + (i - 1) * 1000L), row[1]);
        }
        assertNull(taskRow("bk9")[0]);
        assertEquals(users.get(0), DB.query(DBRoute.workflow, "select freceiverid from t_wf_msgreceiver where fmessageid = ?",
                new Object[] { messageId }, rs -> rs.next() ? rs.getObject(1) : null));
        assertEquals(new Timestamp(start.getTime()), DB.query(DBRoute.workflow, "select fsendtime from t_wf_message where fid = ?",
                new Object[] { messageId }, rs -> rs.next() ? rs.getTimestamp(1) : null));
    }
}
