/*
 * Sets up the sample data and the acting user, then follows one of two paths. With arguments, it
 * opens and prints a single form. Without them, it imports and enables the process, submits bill
 * 1001, runs up to two approvals and reports the process instance. The only state the steps share
 * is the user id that as() stores in the thread's request context, so each platform call acts as
 * whichever user was set last. That is why each as() call must come before the step it is meant
 * for.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.ModelController;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ImportProcessFileContentCmd;

/**
 * The host's part, on the real classes: it loads the sample data beside it (users, the leave
 * bill's form and bills, the process file), lets Sam submit a leave request and lets each approver
 * handle the to-do on the approval page, printing what each page shows and asks of the client.
 * Given a form id (and key=value custom parameters) it opens that form instead and prints it.
 */
public final class Example {

    /**
     * Entity number of the leave bill, used both for the submit operation and for reopening the
     * bill.
     */
    private static final String BILL = "ex_leave";

    private Example() {
    }

    public static void main(String[] args) throws IOException {
        // Raising the root logger to WARNING keeps INFO and lower records off the console, so the
        // printed trace stays readable.
        Logger.getLogger("").setLevel(Level.WARNING);
        // The rows must be in the store before anything is looked up, and user 101 is set before
        // the branch so that a form opened from the arguments also has a user.
        loadRows();
        as(101L);
        if (args.length > 0) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(args[0]);
            for (int i = 1; i < args.length; i++) {
                // A limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
                // "b=c", while an argument without '=' gives an empty value.
                String[] pair = args[i].split("=", 2);
                parameter.setCustomParam(pair[0], pair.length > 1 ? pair[1] : "");
            }
            print((FormView) FormHost.open(parameter));
            return;
        }
        ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();
        // The import runs as a command on the engine's own executor, and the printed text is
        // whatever that command returns.
        System.out.println("== Ada imports the process file leave.xml: " + config.getCommandExecutor()
            .execute(new ImportProcessFileContentCmd(read("example/leave.xml"), "AuditFlow")));
        ModelController models = new ModelController();
        // The definition is found by its number with a null version, and its id must be a Long for
        // the cast on the next line.
        Object procDefId = models.getProcDefByNumberAndVerson("ex_leave_flow", null).getData().get("id");
        System.out.println("== Ada enables it: " + JSON.toJSONString(models.enableProcess((Long) procDefId)));

        // The submit has to run as user 102, so the context is switched before the operation.
        as(102L);
        OperationResult submitted = OperationServiceHelper.executeOperate("submit", BILL, new Object[] { 1001L },
            OperateOption.create());
        System.out.println("== Sam submits LV-1001: " + (submitted.isSuccess() ? "done" : submitted.getMessage()));

        // With &&, user 104 is only asked if user 103's page closed, and "Both approved" is
        // printed only when both pages closed.
        if (approve(103L, "Enjoy the visit") && approve(104L, "Booked")) {
            System.out.println("== Both approved");
        }
        as(102L);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(BILL);
        bill.setPkId(1001L);
        System.out.println("== Sam opens LV-1001");
        print((FormView) FormHost.open(bill));
        // The business key is compared as the text "1001". When no instance matches, the output
        // shows null and 0 running executions.
        DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst",
            "id,starterid,starttime,endtime,endactivityid,deletereason",
            new QFilter[] { new QFilter("businesskey", "=", "1001") });
        System.out.println("== The instance of LV-1001: " + instance + ", running executions: "
            + (instance == null ? 0 : QueryServiceHelper.query("wf_execution", "id",
                new QFilter[] { new QFilter("processinstanceid", "=", instance.get("id")) }).size()));
    }

    /** The user opens the to-do on the approval page picked for its task, writes an opinion and approves. */
    private static boolean approve(long userId, String opinion) {
        // Switched first so that the to-do query, the task load and the opened page all act as
        // this user.
        as(userId);
        String user = BusinessDataServiceHelper.loadSingle(userId, "bos_user").getString("name");
        DynamicObject task = null;
        // Among this user's to-dos, the last one whose task still loads wins; a to-do whose task
        // loads as null keeps the earlier choice. For example, to-dos for tasks 7 (null) and 9
        // give task 9.
        for (DynamicObject todo : QueryServiceHelper.query("wf_msg_message", "taskid", new QFilter[] {
            new QFilter("type", "=", "todo"), new QFilter("receiverid", "=", userId) })) {
            DynamicObject running = BusinessDataServiceHelper.loadSingle(todo.get("taskid"), "wf_task");
            task = running == null ? task : running;
        }
        if (task == null) {
            System.out.println("== " + user + " has no to-do: the run stops here");
            return false;
        }
        FormShowParameter parameter = new FormShowParameter();
        // The page to open comes from the task's own processingpage field, not from a fixed form
        // id.
        parameter.setFormId(task.getString("processingpage"));
        parameter.setCustomParam("taskId", task.getPkValue());
        parameter.setCustomParam("type", "toHandle");
        System.out.println("== " + user + " opens the to-do " + task.getPkValue());
        FormView view = (FormView) FormHost.open(parameter);
        // The label is clicked before printing, so whatever its handler sets on the page is part
        // of the printed state.
        view.fireClick("click_show_nextnode_label");
        print(view);
        view.getModel().setValue("msg_approval", new LocaleString(opinion));
        System.out.println("== " + user + " writes \"" + opinion + "\" and clicks approve");
        // The notice count is taken before the click so that the subList below holds only the
        // notices the approve click added.
        int notices = view.getNotices().size();
        view.fireClick("btnsubmit_approval");
        System.out.println("  the page tells " + view.getNotices().subList(notices, view.getNotices().size())
            + (view.isClosed() ? " and closes" : ""));
        // The page closing is the only sign of success that the caller checks.
        return view.isClosed();
    }

    /** What the page shows (its data and its controls' settings) and what it asked of the client. */
    private static void print(FormView view) {
        System.out.println("  page " + view.getFormShowParameter().getFormId() + " shows "
            + view.getModel().getDataEntity(true));
        for (Control control : view.getControls()) {
            Map<String, Object> props = view.getControlProperties(control.getKey());
            if (!props.isEmpty()) {
                System.out.println("    " + control.getKey() + ": " + JSON.toJSONString(props));
            }
        }
        // Each form the page asked to show is printed, then its view is printed recursively. The
        // child != view guard stops a page from printing itself again without end.
        for (FormShowParameter shown : view.getShownForms()) {
            System.out.println("  it shows form " + shown.getFormId() + " " + JSON.toJSONString(shown.getCustomParams()));
            FormView child = (FormView) view.getView(shown.getPageId());
            if (child != null && child != view) {
                print(child);
            }
        }
        for (Object[] action : view.getClientActions().getActions()) {
            System.out.println("  it asks the client " + JSON.toJSONString(action));
        }
        if (!view.getNotices().isEmpty()) {
            System.out.println("  it tells " + view.getNotices());
        }
    }

    /** Stores each row of rows.json under its entity, as the platform's data would be. */
    private static void loadRows() throws IOException {
        // OrderedField keeps the file's key order, so entities and their fields are saved in the
        // order they are written.
        JSONObject rows = JSON.parseObject(read("example/rows.json"), Feature.OrderedField);
        for (String entity : rows.keySet()) {
            for (Object row : rows.getJSONArray(entity)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                for (Map.Entry<String, Object> field : ((JSONObject) row).entrySet()) {
                    Object value = field.getValue();
                    // fastjson gives Integer for whole numbers that fit in an int, so these are
                    // widened to Long to match the long ids used elsewhere, for example 1001
                    // becomes 1001L.
                    obj.set(field.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
                }
                // Each row is saved on its own as soon as it is built.
                SaveServiceHelper.save(new DynamicObject[] { obj });
            }
        }
    }

    private static void as(long userId) {
        // The id is stored as text in the thread's context, and every later platform call on this
        // thread reads it.
        RequestContext.get().setUserId(String.valueOf(userId));
    }

    private static String read(String resource) throws IOException {
        // try-with-resources closes the stream once all of its bytes have been read as UTF-8.
        try (InputStream in = Example.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
