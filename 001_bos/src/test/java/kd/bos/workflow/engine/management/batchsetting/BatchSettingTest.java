/*
 * Exercises batch-setting utilities: a mutex lock held per user, an advanced-setting permission
 * derived from permission rows, and a task that builds process info for each definition. Every
 * check depends on the user id set on RequestContext just before it. save() builds any entity row
 * from name/value pairs and returns its primary key, so rows can refer to one another. The lock
 * test gives back each lock it takes.
 */
package kd.bos.workflow.engine.management.batchsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.management.batchsetting.task.ProcessInfoInitializeTask;

class BatchSettingTest {

    /**
     * Arguments alternate field name and value. An odd count throws ArrayIndexOutOfBoundsException
     * at i + 1, and a name that is not a String fails the cast.
     */
    private static Object save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        // Returning the primary key lets a call be nested as a field value, as jsonresourceid is
        // below.
        return obj.getPkValue();
    }

    @Test
    void batchSettingLockIsTakenOnceUntilGivenBack() {
        // The holder of the lock is the user in the request context, so changing the user id
        // stands in for a second user.
        RequestContext.get().setUserId("301");
        assertTrue(BatchSettingUtil.requireBatchSettingMutexLock("batch_setting_properties").isSuccess());

        RequestContext.get().setUserId("302");
        // While 301 holds the lock a second request fails, and the result names 301 as the holder.
        MutexResult second = BatchSettingUtil.requireBatchSettingMutexLock("batch_setting_properties");
        assertFalse(second.isSuccess());
        assertEquals(301L, second.getUserId());
        // A request under a different name is also refused while the first lock is held.
        assertFalse(BatchSettingUtil.requireBatchSettingMutexLock("save_dynamic_scheme").isSuccess());

        // This release runs while the context user is 302, and the next take succeeds.
        BatchSettingUtil.releaseBatchSettingMutexLock("batch_setting_properties");
        assertTrue(BatchSettingUtil.requireBatchSettingMutexLock("batch_setting_properties").isSuccess());
        // Released again so that no lock is left over for other tests.
        BatchSettingUtil.releaseBatchSettingMutexLock("batch_setting_properties");
    }

    @Test
    void advancedSettingPermissionComesFromThePermissionRows() {
        RequestContext.get().setUserId("303");
        // With no permission rows for user 303, the answer is false.
        assertFalse(BatchSettingUtil.hasAdvancedSettingPermission());
        // A single permission row for 303 with these app, entity and item values turns the answer
        // to true.
        save("perm_userpermission", "user", 303L, "bizapp", "a479ec06000000ac", "entity", "wf_processinfo",
                "permitem", "1CWJCD1V3PLN");
        assertTrue(BatchSettingUtil.hasAdvancedSettingPermission());
    }

    @Test
    void initializeTaskReportsEachDefinition() {
        // The graph has a single shape, n1, with stencil UserTask; the checks at the end expect
        // its id and stencil in wf_processinfo.
        String graph = "{\"childShapes\":[{\"resourceId\":\"n1\",\"stencil\":{\"id\":\"UserTask\"}}]}";
        Object initialized = save("wf_processdefinition", "key", "with_scheme", "name", "With scheme");
        // Only this definition gets a scheme that is the default and enabled, and that scheme
        // points at the graph resource.
        save("wf_dynamicconfigscheme", "number", "ws_1", "acquiescence", true, "state", "enable", "procdefid", initialized,
                "jsonresourceid", save("wf_resource", "data", graph));
        // A definition with no scheme, which the task reports as failed.
        save("wf_processdefinition", "key", "no_scheme", "name", "No scheme");
        ProcessInfoInitializeTask task = new ProcessInfoInitializeTask();
        Map<String, Object> params = new HashMap<>();
        params.put("ongoing", false);
        params.put("language", "zh_CN");

        task.execute(RequestContext.get(), params);

        // The counts are read from the task's custom data, and the failure message names the key
        // of the failed definition.
        Map<String, Object> result = task.getCustomData();
        assertEquals(1, result.get("successed"));
        assertEquals(1, result.get("failed"));
        assertTrue(((String) result.get("failedMessage")).contains("no_scheme"));
        // The info row is found through the definition that did have a scheme.
        DynamicObject info = QueryServiceHelper.queryOne("wf_processinfo", "elementid,stenciltype",
                new QFilter[] { new QFilter("procdefid", "=", initialized) });
        assertEquals("n1", info.getString("elementid"));
        assertEquals("UserTask", info.getString("stenciltype"));
    }
}
