/*
 * Runs the business event engine end to end against the workflow database. Each test stores an
 * event definition, a plugin service and a subscription through subscribe, then fires the event
 * with EventTriggerCmd through the engine's command executor. It then checks which jobs were
 * written to evt_job or evt_hijob and what RecordingPlugin received. All tests share the default
 * engine configuration and RecordingPlugin's static event list. Each test uses its own id block
 * (1000, 2000, 3000), so its rows do not collide with another test's. Job checks run right after
 * trigger returns, so they rely on the jobs having run or been stored by then.
 */
package kd.bos.bec.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

class BizEventFlowTest {

    /**
     * Implementation class of the plugin service row; the plugin it runs is RecordingPlugin, named
     * in the subscription's service configuration.
     */
    private static final String PLUGIN = "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler";

    /**
     * Cast to the implementation class to reach getCommandExecutor, which every trigger goes
     * through.
     */
    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    /**
     * An enabled custom event with one argument, and an enabled plugin subscription to it.
     */
    private void subscribe(long id, String eventNumber, String expression) {
        // Ids are derived from one base: the event takes id, its service id + 1 and its
        // subscription id + 2, and the subscription row refers to both of the others; status '1'
        // marks each as enabled.
        DB.execute(DBRoute.workflow, "insert into t_evt_service (fid, fnumber, fimplementation, fstatus) values (?, 'plugin', ?, '1')",
                new Object[] { id + 1, PLUGIN });
        // The service configuration is JSON whose "value" is itself a JSON string, which is why
        // the inner quotes are escaped twice; an empty appid is given, and a null expression means
        // the subscription has no condition.
        DB.execute(DBRoute.workflow, "insert into t_evt_subscription (fid, fnumber, feventnumber, fevent, fservice, "
                + "fserviceconfig, fexpression, fstatus) values (?, ?, ?, ?, ?, ?, ?, '1')",
                new Object[] { id + 2, "sub_" + eventNumber, eventNumber, id, id + 1,
                    "{\"type\":\"java\",\"value\":\"{\\\"class\\\":\\\"" + RecordingPlugin.class.getName()
                        + "\\\",\\\"appid\\\":\\\"\\\"}\"}", expression });
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("evt_event");
        event.set("id", id);
        event.set("number", eventNumber);
        event.set("status", "1");
        // The single argument path "amount" limits what subscribers receive, so in the first test
        // "note" and "businesskey" are dropped and the plugin sees only the amount.
        event.getDynamicObjectCollection("entryentity").addNew().set("confignumber", "amount");
        SaveServiceHelper.save(new DynamicObject[] { event });
    }

    private EvtJobEntity trigger(String eventNumber, String json) {
        // Returns the stored dispatch job; the second test expects null when nothing is stored.
        return config.getCommandExecutor().execute(new EventTriggerCmd(eventNumber, json));
    }

    /**
     * The event jobs of the handler type whose payload names the event (or its subscription).
     */
    private List<DynamicObject> evtJobs(String handlerType, String eventNumber) {
        List<DynamicObject> jobs = new ArrayList<>();
        // Both the live and the history entity are searched, because a job that has finished is
        // found in evt_hijob rather than evt_job, so counts hold whatever stage the job has
        // reached.
        for (String entity : new String[] { "evt_job", "evt_hijob" }) {
            for (DynamicObject job : BusinessDataServiceHelper.load(entity, "id", new QFilter[] {
                new QFilter("jobhandlertype", "=", handlerType),
                new QFilter("jobhandlerconfiguration", "like", "%" + eventNumber + "%") })) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    @Test
    void aPublishedEventReachesItsSubscribersPlugin() {
        subscribe(1000L, "evt_paid", null);
        EvtJobEntity dispatch = trigger("evt_paid", "{\"amount\":5,\"note\":\"x\",\"businesskey\":\"b1\"}");
        assertEquals("async-event-dispatch", dispatch.getJobHandlerType());
        // Of {"amount":5,"note":"x","businesskey":"b1"} only the configured argument survives, and
        // the source is an array holding one object.
        KDBizEventAssert.received("evt_paid", "[{\"amount\":5}]");
        assertEquals(1, evtJobs("event-execute-plugin", "evt_paid").size());
        // Every dispatch job for the event must be completed; if none are found the loop asserts
        // nothing.
        for (DynamicObject job : evtJobs("async-event-dispatch", "evt_paid")) {
            assertEquals(JobStateEnum.COMPLETED.getNumber(), job.getString("state"));
        }
    }

    @Test
    void unknownEventsAndEmptyPayloadsStoreNothing() {
        subscribe(2000L, "evt_known", null);
        // An event number with no definition and an empty payload for a known event both yield
        // null and leave no dispatch job behind.
        assertNull(trigger("evt_unknown", "{\"a\":1}"));
        assertNull(trigger("evt_known", ""));
        assertTrue(evtJobs("async-event-dispatch", "evt_known").isEmpty());
    }

    @Test
    void onlySubscriptionsWhoseConditionHoldsGetAServiceJob() {
        // With the condition model.amount > 100, a payload of 5 creates no plugin job and a
        // payload of 500 creates exactly one.
        subscribe(3000L, "evt_big", "model.amount > 100");
        trigger("evt_big", "{\"amount\":5}");
        assertTrue(evtJobs("event-execute-plugin", "evt_big").isEmpty());
        trigger("evt_big", "{\"amount\":500}");
        assertEquals(1, evtJobs("event-execute-plugin", "evt_big").size());
    }

    /**
     * What the recording plugin received.
     */
    static class KDBizEventAssert {
        static void received(String eventNumber, String source) {
            // The payloads are parsed before comparing, so key order and spacing do not matter;
            // anyMatch is used because EVENTS collects the events of every test in the run.
            assertTrue(RecordingPlugin.EVENTS.stream().anyMatch(e -> eventNumber.equals(e.getEventNumber())
                    && JSON.parse(source).equals(JSON.parse(e.getSource()))), "no event " + eventNumber + " " + source);
        }
    }
}
