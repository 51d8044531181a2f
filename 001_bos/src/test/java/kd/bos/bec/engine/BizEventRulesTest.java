/*
 * Covers the event engine's rules beyond the plain publish path: consumer acknowledgement,
 * business key batching and loop detection in an event chain. It also covers script plugins,
 * retries and dead letters, subscriptions whose service changed, relocking of expired jobs and
 * argument projection. The helpers split into steps what BizEventFlowTest.subscribe does at once.
 * event stores the event with its argument paths and a plugin service at id + 1, subscription
 * stores a subscription pointing at both, and javaPlugin builds the service configuration. Jobs
 * come either from trigger, which runs EventTriggerCmd, or are built and inserted inside a Command
 * lambda, so the test sets the job's parameters itself.
 */
package kd.bos.bec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.consumer.BizEventConsumer;
import kd.bos.bec.engine.eventauxiliary.EntityEventAuxiliary;
import kd.bos.bec.engine.eventauxiliary.JsonEventAuxiliary;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

class BizEventRulesTest {

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    /**
     * The service row gets id + 1, which subscription relies on when it stores eventId + 1 as
     * fservice; each argument path becomes one entry row.
     */
    private void event(long id, String eventNumber, String... argPaths) {
        DB.execute(DBRoute.workflow, "insert into t_evt_service (fid, fnumber, fimplementation, fstatus) values (?, 'plugin', "
                + "'kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler', '1')", new Object[] { id + 1 });
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("evt_event");
        event.set("id", id);
        event.set("number", eventNumber);
        event.set("status", "1");
        for (String path : argPaths) {
            event.getDynamicObjectCollection("entryentity").addNew().set("confignumber", path);
        }
        SaveServiceHelper.save(new DynamicObject[] { event });
    }

    /**
     * With split null the execution strategy is "0" and no split configuration is stored; with a
     * split JSON the strategy is "1" and the JSON is stored alongside.
     */
    private void subscription(long id, long eventId, String eventNumber, String serviceConfig, String split) {
        DB.execute(DBRoute.workflow, "insert into t_evt_subscription (fid, fnumber, feventnumber, fevent, fservice, "
                + "fserviceconfig, fstatus, fexecutionstrategy, feventsplitconfig) values (?, ?, ?, ?, ?, ?, '1', ?, ?)",
                new Object[] { id, "sub" + id, eventNumber, eventId, eventId + 1, serviceConfig, split == null ? "0" : "1",
                    split });
    }

    /**
     * The inner map is serialized on its own and put in as a string, so "value" holds JSON text
     * rather than a nested object; the appid decides whether the app counts as registered in the
     * retry test.
     */
    private static String javaPlugin(String appid) {
        Map<String, String> value = new HashMap<>();
        value.put("class", RecordingPlugin.class.getName());
        value.put("appid", appid);
        Map<String, String> cfg = new HashMap<>();
        cfg.put("type", "java");
        cfg.put("value", JSON.toJSONString(value));
        return JSON.toJSONString(cfg);
    }

    /**
     * Wraps the loaded array in an ArrayList so callers get a list they can size and index.
     */
    private List<DynamicObject> jobs(String entity, String handlerType, String text) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity, "id", new QFilter[] {
            new QFilter("jobhandlertype", "=", handlerType), new QFilter("jobhandlerconfiguration", "like", "%" + text + "%") })));
    }

    private void trigger(String eventNumber, String json) {
        config.getCommandExecutor().execute(new EventTriggerCmd(eventNumber, json));
    }

    @Test
    void theConsumerRunsAStoredJobAndAlwaysAcks() {
        event(100L, "evt_consume");
        // The dispatch job is built and inserted inside a command, so the job manager and the
        // entity manager work in the same command context; the params give the event type, number
        // and JSON payload.
        EvtJobEntity job = config.getCommandExecutor().execute((Command<EvtJobEntity>) ctx -> {
            Map<String, Object> params = new HashMap<>();
            params.put("eventType", "jsonEvent");
            params.put("eventNumber", "evt_consume");
            params.put("json", "{\"a\":1}");
            EvtJobEntity j = ctx.getEvtJobManager().createEventDispatchJob(params, null);
            ctx.getEvtJobEntityManager().insert(j);
            return j;
        });
        List<String> acked = new ArrayList<>();
        // The callback collects acknowledged message ids; the second message carries an empty job
        // that was never stored, and the test still expects it acknowledged, in order, after m1.
        new BizEventConsumer().onMessage(job, "m1", false, acked::add);
        new BizEventConsumer().onMessage(new kd.bos.bec.engine.persistence.job.EvtJobEntityImpl(), "m2", false, acked::add);
        assertEquals(Arrays.asList("m1", "m2"), acked);
        // After the consumer runs, the job is in history with the completed state and no longer in
        // evt_job.
        DynamicObject done = BusinessDataServiceHelper.loadSingle(job.getId(), "evt_hijob");
        assertEquals(JobStateEnum.COMPLETED.getNumber(), done.getString("state"));
        assertNull(BusinessDataServiceHelper.loadSingle(job.getId(), "evt_job"));
    }

    @Test
    void manyBusinessKeysAreSplitIntoBatchesOfServiceJobs() {
        event(200L, "evt_split");
        // A split size of 2 over the keys k1,k2,k3 gives the batches [k1,k2] and [k3], so two
        // plugin jobs are expected for the subscription.
        subscription(210L, 200L, "evt_split", javaPlugin(""), "{\"splitsize\":\"2\"}");
        trigger("evt_split", "{\"businesskey\":\"k1,k2,k3\"}");
        assertEquals(2, jobs("evt_hijob", "event-execute-plugin", "sub210").size());
    }

    @Test
    void anEventThatLoopsBackIntoItsChainStops() {
        event(300L, "evt_loop");
        subscription(310L, 300L, "evt_loop", javaPlugin(""), null);
        // The key has the form eventNumber=hash of the payload text, and the chain line below
        // already ends with it, so the event re-enters its own chain.
        String bizKey = String.format("%s=%s", "evt_loop", "{\"a\":2}".hashCode());
        EvtJobEntity job = config.getCommandExecutor().execute((Command<EvtJobEntity>) ctx -> {
            Map<String, Object> params = new HashMap<>();
            params.put("eventType", "jsonEvent");
            params.put("eventNumber", "evt_loop");
            params.put("json", "{\"a\":2}");
            // The chain line lists the events already passed, comma separated; the consumer is
            // expected to find this event's own key in it and stop.
            params.put("eventBizkeyLine", "evt_other=1," + bizKey);
            EvtJobEntity j = ctx.getEvtJobManager().createEventDispatchJob(params, null);
            j.setSrcTraceId("trace-1");
            ctx.getEvtJobEntityManager().insert(j);
            return j;
        });
        new BizEventConsumer().onMessage(job, "m3", false, id -> { });
        DynamicObject stopped = BusinessDataServiceHelper.loadSingle(job.getId(), "evt_hijob");
        // The stopped job's exception message names the repeated key, and no plugin job is made
        // for the subscription.
        assertTrue(stopped.getString("exceptionmessage").contains(bizKey));
        assertTrue(jobs("evt_hijob", "event-execute-plugin", "sub310").isEmpty());
    }

    @Test
    void scriptPluginsRunTheirStoredScript() {
        event(400L, "evt_script");
        DynamicObject script = BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
        // The script defines a plugin object whose handleEvent writes the event number to a system
        // property, which the test reads back to see that the script ran.
        script.set("txt_scriptcontext_tag", "var plugin = { handleEvent: function(e) { "
                + "java.lang.System.setProperty('scriptRan', e.getEventNumber()); } };");
        SaveServiceHelper.save(new DynamicObject[] { script });
        // For a script service the configuration's value is the primary key of the stored script
        // row.
        subscription(410L, 400L, "evt_script", "{\"type\":\"script\",\"value\":\"" + script.getPkValue() + "\"}", null);
        trigger("evt_script", "{\"a\":3}");
        assertEquals("evt_script", System.getProperty("scriptRan"));
    }

    @Test
    void aFailingPluginIsRetriedUnlessItsAppIsNotRegistered() {
        // The argument path "fail" keeps the field in the projected source, and RecordingPlugin
        // throws on any source containing "fail".
        event(500L, "evt_fail", "fail");
        subscription(510L, 500L, "evt_fail", javaPlugin(""), null);
        trigger("evt_fail", "{\"fail\":1}");
        List<DynamicObject> retries = jobs("evt_job", "event-execute-plugin", "sub510");
        assertEquals(1, retries.size());
        // The failed job is expected to stay in evt_job as a single retry job with a retries count
        // of 2.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(retries.get(0).getPkValue(), "evt_job").getInt("retries"));

        // The app "unregistered" is not in this list, so its failing plugin job is expected in the
        // dead letter entity rather than in evt_job for retry.
        System.setProperty("registedAppIds", "wf,bos");
        event(600L, "evt_noapp", "fail");
        subscription(610L, 600L, "evt_noapp", javaPlugin("unregistered"), null);
        trigger("evt_noapp", "{\"fail\":2}");
        assertTrue(jobs("evt_job", "event-execute-plugin", "sub610").isEmpty());
        assertEquals(1, jobs("evt_deadletterjob", "event-execute-plugin", "sub610").size());
    }

    @Test
    void aSubscriptionWhoseServiceChangedCannotRun() {
        event(700L, "evt_changed");
        subscription(710L, 700L, "evt_changed", javaPlugin(""), null);
        // The context names subscription 710 but service 999, while that subscription's row points
        // at service 701, so rebuilding its configuration is expected to throw.
        kd.bos.bec.engine.EventDispatchContext ctx = new kd.bos.bec.engine.EventDispatchContext();
        ctx.setSubscriptionId(710L);
        ctx.setServiceId(999L);
        assertThrows(KDException.class, () -> kd.bos.bec.engine.servicehanler.AbstractEventServiceJobHandler.rebuildConfiguration(ctx));
    }

    @Test
    void expiredEventJobsAreRelockedOnceTheLastBatchIsConsumed() {
        // One-element array so the lambda can hand the created job back out.
        EvtJobEntity[] stuck = new EvtJobEntity[1];
        config.getCommandExecutor().execute((Command<Void>) ctx -> {
            stuck[0] = ctx.getEvtJobManager().createEventDispatchJob(new HashMap<>(), null);
            // A lock expiry an hour in the past makes the job an expired locked job, which
            // findEvtJobsToExecute can pick up again.
            stuck[0].setLockExpirationTime(new Date(System.currentTimeMillis() - 3600_000L));
            ctx.getEvtJobEntityManager().insert(stuck[0]);
            return null;
        });
        // Maps the workflow route to the sharing id share-1 and records the job's id as already
        // acquired under it; with that entry present, no job is returned and checkIfContinue is
        // false.
        EvtCacheHelper.putSharingIdOfDbRouteKey(DBRoute.workflow.getRouteKey(), "share-1");
        EvtCacheHelper.putAcquireEvtJobId("share-1", new String[] { String.valueOf(stuck[0].getId()) });
        List<EvtJobEntity> blocked = config.getCommandExecutor()
                .execute((Command<List<EvtJobEntity>>) ctx -> ctx.getEvtJobEntityManager().findEvtJobsToExecute(null));
        assertTrue(blocked.isEmpty());
        boolean goOn = config.getCommandExecutor().execute((Command<Boolean>) ctx -> EvtEngineUtils.checkIfContinue("share-1"));
        assertFalse(goOn);

        // Once the acquired ids are removed, the expired job is found again, its retries count
        // reads 2, and one acquired id is cached again under share-1.
        EvtCacheHelper.removeAcquireEvtJobId("share-1");
        List<EvtJobEntity> found = config.getCommandExecutor()
                .execute((Command<List<EvtJobEntity>>) ctx -> ctx.getEvtJobEntityManager().findEvtJobsToExecute(null));
        assertEquals(1, found.size());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(stuck[0].getId(), "evt_job").getInt("retries"));
        assertEquals(1, EvtCacheHelper.getAcquireEvtJobIds("share-1").length);
    }

    @Test
    void eventPayloadsProjectTheConfiguredArguments() {
        // Only billno and entryentity.amount are configured, so the stored "secret" field is left
        // out, and each row also carries its businesskey, the bill's primary key.
        event(800L, "evt_bill", "billno", "entryentity.amount");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_bill");
        bill.set("billno", "B-1");
        bill.set("secret", "s");
        bill.getDynamicObjectCollection("entryentity").addNew().set("amount", 7);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        Map<String, Object> payload = new HashMap<>();
        payload.put("eventNumber", "evt_bill");
        payload.put("entityNumber", "er_bill");
        payload.put("operation", "audit");
        // Business keys are passed as a list of primary keys in string form.
        payload.put("businesskeys", Arrays.asList(String.valueOf(bill.getPkValue())));
        KDBizEvent entityEvent = new EntityEventAuxiliary().createBizEvent(payload);
        assertEquals("er_bill", ((EntityEvent) entityEvent).getEntityNumber());
        assertEquals(JSON.parse("[{\"billno\":\"B-1\",\"entryentity\":[{\"amount\":7}],\"businesskey\":"
                + bill.getPkValue() + "}]"), JSON.parse(entityEvent.getSource()));

        event(900L, "evt_json", "a.b");
        payload.put("eventNumber", "evt_json");
        // The same payload map is reused with a new event number and a "json" entry; path a.b
        // keeps b under a and drops c and d.
        payload.put("json", "{\"a\":{\"b\":1,\"c\":2},\"d\":3}");
        assertEquals(JSON.parse("[{\"a\":{\"b\":1}}]"), JSON.parse(new JsonEventAuxiliary().createBizEvent(payload).getSource()));
    }
}
