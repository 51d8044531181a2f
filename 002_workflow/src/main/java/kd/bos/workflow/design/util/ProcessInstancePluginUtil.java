package kd.bos.workflow.design.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * What the process monitor does with process instances: suspending and activating them, jumping
 * them to another node, abandoning them, and showing their errors, current tasks, hand-offs and
 * configuration. The toolbar items it enables are those of the monitor's pages.
 */
public class ProcessInstancePluginUtil {

    private static final String BAR_SUSPEND = "suspend";
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
    private static final String SKIP = "skip";
    private static final String ABANDON = "feiqi";
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
    private static final String SKIP_NODE_FORM = "wf_skipnode";
    private static final String ADMIN_ABANDON_FORM = "wf_adminabandon_option";
    private static final String PROCINSTID = "procInstId";
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";
    private static final String PROJECT = "bos-wf-formplugin";

    private ProcessInstancePluginUtil() {
    }

    /**
     * Enables the toolbar items by the state of the one selected process instance: a running
     * instance can be suspended (or, when suspended, activated), jumped, abandoned and updated; with
     * none or several selected, or a finished instance, none of that. The bill's key is the one the
     * page was opened for.
     */
    public static void buttonAvailable(List<Long> procInstIds, Object pkId, IFormView view, int selectedCount) {
        DynamicObject instance = null;
        // Both counts must be one; otherwise no instance is read and every item is disabled.
        if (selectedCount == 1 && procInstIds.size() == 1) {
            // An instance missing from "wf_execution" counts as finished, which disables every
            // item.
            instance = QueryServiceHelper.queryOne("wf_execution", "suspensionstate",
                    new QFilter[] { new QFilter("id", "=", procInstIds.get(0)) });
        }
        boolean running = instance != null;
        // Any suspension state other than the active code counts as suspended.
        boolean suspended = running
                && !ManagementConstants.ACTIVE.getStateCode().equals(instance.getString("suspensionstate"));
        // Suspend and activate are never enabled together.
        view.setEnable(running && !suspended, BAR_SUSPEND);
        view.setEnable(suspended, BAR_REVOKE_SUSPEND);
        // Jump, abandon and update stay enabled for a suspended instance too.
        view.setEnable(running, SKIP, ABANDON, DYNAMIC_UPDATE_PROCINST);
    }

    /**
     * Shows the errors (dead letter jobs) of the process instances.
     */
    public static void openErrorMSGList(List<Long> procInstIds, IFormView view) {
        showList(view, "wf_deadletterjob", new QFilter("processinstanceid", "in", procInstIds));
    }

    /**
     * Asks whether to suspend the process instances; the answer comes back as confirmation
     * "suspend".
     */
    public static void suspend(IFormView view, List<Long> procInstIds) {
        // A null or empty selection stops before the question.
        if (procInstIds == null || procInstIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ProcessInstancePluginUtil_101",
                    PROJECT));
            return;
        }
        // The confirmation comes back as "suspend", the same key as the toolbar item.
        view.showConfirm(ResManager.loadKDString("挂起后流程将停止流转，确定要挂起吗？", "ProcessInstancePluginUtil_102",
                PROJECT), MessageBoxOptions.YesNo, new ConfirmCallBackListener(BAR_SUSPEND));
    }

    /**
     * Suspends the process instances by hand once the user confirmed; a list shows them anew.
     */
    public static void confirmSuspend(IFormView view, List<Long> procInstIds, boolean fromList, IFormPlugin plugin) {
        ILocaleString reason = new LocaleString(ResManager.loadKDString("手工挂起", "ProcessInstancePluginUtil_103",
                PROJECT));
        // Suspended one at a time; if one fails, the ones before it stay suspended and no success
        // is shown.
        for (Long procInstId : procInstIds) {
            getWorkflowService().getRuntimeService().suspendProcessInstanceById(procInstId, reason);
        }
        view.showSuccessNotification(ResManager.loadKDString("流程挂起成功。", "ProcessInstancePluginUtil_104",
                PROJECT));
        // Only a list is shown anew.
        if (fromList) {
            view.updateView();
        }
    }

    /**
     * Activates the suspended process instances.
     */
    public static void revokeSuspend(IFormView view, List<Long> procInstIds) {
        // An empty list activates nothing but still shows the success message.
        for (Long procInstId : procInstIds) {
            getWorkflowService().getRuntimeService().activateProcessInstanceById(procInstId);
        }
        view.showSuccessNotification(ResManager.loadKDString("流程撤销挂起已成功。", "ProcessInstancePluginUtil_105",
                PROJECT));
    }

    /**
     * Shows the page that updates the one process instance to its process's current model.
     */
    public static void updateProcInst(IFormView view, List<Long> procInstIds) {
        if (!isOne(view, procInstIds)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_updateprocinst");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The instance goes under "procInstId", the same key as the other pages opened here.
        parameter.setCustomParam(PROCINSTID, procInstIds.get(0));
        view.showForm(parameter);
    }

    /**
     * Asks the administrator why the process instance is abandoned; the answer comes back to the
     * plugin as closed callback "wf_adminabandon_option".
     */
    public static void abandon(IFormView view, Long procInstId, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ADMIN_ABANDON_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PROCINSTID, procInstId);
        // The callback id is the form id, so the answer comes back as "wf_adminabandon_option".
        parameter.setCloseCallBack(new CloseCallBack(plugin, ADMIN_ABANDON_FORM));
        view.showForm(parameter);
    }

    /**
     * Abandons the process instance for the cause the administrator gave; nothing when the
     * administrator gave none (closed the page).
     */
    public static void adminAbandonOpionCallback(IFormView view, String procInstId, Object returnData) {
        // A page closed without an answer gives null and abandons nothing.
        if (returnData == null) {
            return;
        }
        // An answer that isn't a locale text is wrapped as one by its String.valueOf text.
        ILocaleString cause = returnData instanceof ILocaleString ? (ILocaleString) returnData
                : new LocaleString(String.valueOf(returnData));
        abandonProcess(view, procInstId, cause);
    }

    /**
     * Asks the administrator why the process instance of the page is abandoned, once the user
     * confirmed abandoning a process its bills share.
     */
    public static void abandonConfirm(IFormPlugin plugin, IFormView view) {
        Object procInstId = view.getFormShowParameter().getCustomParam(PROCINSTID);
        // Parsed through its text, so a Long or a numeric string both work; a missing id throws
        // NumberFormatException.
        abandon(view, Long.valueOf(String.valueOf(procInstId)), plugin);
    }

    /**
     * Abandons the process instance, with no cause.
     */
    public static void realAbandon(IFormView view, String procInstId) {
        // The cause is null here.
        abandonProcess(view, procInstId, null);
    }

    /**
     * Shows the current tasks of the process instances.
     */
    public static void viewCurrentTask(IFormView view, List<Long> procInstIds) {
        showList(view, "wf_taskmonitoring", new QFilter("processinstanceid", "in", procInstIds));
    }

    /**
     * Shows the configuration scheme the process instance runs by.
     */
    public static void showProcessConfiguration(IFormView view, Long procInstId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_dynamicconfigscheme");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam(PROCINSTID, procInstId);
        view.showForm(parameter);
    }

    /**
     * Shows the transfers of the tasks of the process instances.
     */
    public static void showTransferLog(IFormView view, List<Long> procInstIds) {
        // Only hand-offs of type "transfer" are listed.
        showList(view, "wf_taskhandlelog",
                new QFilter("processinstanceid", "in", procInstIds).and("type", "=", "transfer"));
    }

    /**
     * Lets the user pick the node the one process instance jumps to; the pick comes back to the
     * plugin as closed callback "wf_skipnode", a map of the target node ("id") and the source node
     * ("srcId").
     */
    public static void skip(IFormView view, List<Long> procInstIds, IFormPlugin plugin) {
        if (!isOne(view, procInstIds)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SKIP_NODE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(PROCINSTID, procInstIds.get(0));
        parameter.setCloseCallBack(new CloseCallBack(plugin, SKIP_NODE_FORM));
        view.showForm(parameter);
    }

    /**
     * Jumps the suspended process instance the page cache names (with its target and source
     * nodes) once the user agreed to activate it first. A page opened from the monitor's bill
     * ("openbill") then closes and has its parent shown anew; a list shows its rows anew.
     */
    public static void skipSuspend(IFormView view, IPageCache pageCache) {
        // The cache must hold the instance id; a missing one throws NumberFormatException.
        Long procInstId = Long.valueOf(pageCache.get(CURSELPROCESSINSTANCEID));
        try {
            // Activates before jumping, as the user agreed; if the jump fails, the instance stays
            // activated.
            getWorkflowService().getRuntimeService().activateProcessInstanceById(procInstId);
            getWorkflowService().getManagementService().jumpToNode(procInstId, pageCache.get(DESTNODEID),
                    pageCache.get(SRCID));
            view.showSuccessNotification(ResManager.loadKDString("跳转成功。", "ProcessInstancePluginUtil_106",
                    PROJECT));
        } finally {
            // Cleared even when activating or jumping throws, so no stale pick stays in the cache.
            pageCache.remove(CURSELPROCESSINSTANCEID);
            pageCache.remove(DESTNODEID);
            pageCache.remove(SRCID);
        }
        // Reached only when both calls succeeded; "openbill" itself stays in the cache.
        if ("true".equals(pageCache.get("openbill"))) {
            closeAndRefreshParentView(view);
        } else {
            view.updateView();
        }
    }

    /**
     * The application whose rights the page's items are checked against: the page's, else the
     * workflow's.
     */
    public static String getPermissionAppId(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // An empty app id falls back to the workflow's.
        return WfUtils.isNotEmpty(appId) ? appId : WfUtils.APPIDFORWF;
    }

    /**
     * The entity whose rights the page's items are checked against: the list the page was opened
     * from ("BillFormId"), else the page's form.
     */
    public static String getPermissionEntity(IFormView view) {
        Object billFormId = view.getFormShowParameter().getCustomParam("BillFormId");
        // An empty "BillFormId" counts as none.
        return WfUtils.isNotEmptyString(billFormId) ? String.valueOf(billFormId)
                : view.getFormShowParameter().getFormId();
    }

    /**
     * Closes the page and shows its parent anew.
     */
    public static void closeAndRefreshParentView(IFormView view) {
        IFormView parent = view.getParentView();
        if (parent != null) {
            // The parent is shown anew and its actions sent before this page closes; without a
            // parent the page only closes.
            parent.updateView();
            view.sendFormAction(parent);
        }
        view.close();
    }

    private static void abandonProcess(IFormView view, String procInstId, ILocaleString cause) {
        try {
            // The id is parsed here; non-numeric text throws NumberFormatException, which the
            // catch below doesn't take.
            getWorkflowService().getManagementService().abandonProcessInstance(Long.valueOf(procInstId), cause);
            view.showSuccessNotification(ResManager.loadKDString("流程废弃成功。", "ProcessInstancePluginUtil_107",
                    PROJECT));
        } catch (KDException e) {
            // Only platform exceptions become an error notification; others go on to the caller.
            view.showErrorNotification(e.getMessage());
        }
    }

    /**
     * Whether exactly one process instance is given; if not, the user is told to pick one.
     */
    private static boolean isOne(IFormView view, List<Long> procInstIds) {
        // Null, none and several all get the same tip.
        if (procInstIds == null || procInstIds.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一条流程实例。", "ProcessInstancePluginUtil_108",
                    PROJECT));
            return false;
        }
        return true;
    }

    private static void showList(IFormView view, String billFormId, QFilter filter) {
        // Every list opens as the generic "bos_list" form over the named bill, in a new main tab,
        // with only the given filter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    private static WorkflowService getWorkflowService() {
        // Looked up on every call, not kept.
        return ServiceFactory.getService(WorkflowService.class);
    }

    /**
     * Shows the logs of how the participants of the process instances were found.
     */
    public static void viewParticipantparseLogList(IFormView view, List<Long> procInstIds) {
        showList(view, "wf_participantparselog", new QFilter("processinstanceid", "in", procInstIds));
    }
}
