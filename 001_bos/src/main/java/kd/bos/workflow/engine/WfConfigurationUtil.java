package kd.bos.workflow.engine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Settings of the workflow engine, read from the configuration centre ("wf_confcenter" rows of
 * key and value). A setting that is not configured takes its default.
 */
public class WfConfigurationUtil {

    /**
     * Only static lookups; no instances.
     */
    private WfConfigurationUtil() {
    }

    /**
     * The configured value of the key, or null.
     */
    public static Object getConfigCenterVal(String key) {
        // Each call looks the key up again; when several rows share the key, only the first the
        // map yields is read.
        Map<Object, DynamicObject> ret = BusinessDataServiceHelper.loadFromCache("wf_confcenter", "value",
                new QFilter[] { new QFilter("key", "=", key) });
        // A null map or no row gives null, which every getter turns into its own default.
        return ret == null || ret.isEmpty() ? null : ret.values().iterator().next().get("value");
    }

    /**
     * Only a missing row gives the default; any other value but "true" in any case, such as "1",
     * "yes" or "", reads as false.
     */
    private static boolean isTrue(String key, boolean defaultValue) {
        Object value = getConfigCenterVal(key);
        return value == null ? defaultValue : "true".equalsIgnoreCase(String.valueOf(value));
    }

    public static boolean isPerformanceTesting() {
        return isTrue("workflow.performanceTesting", false);
    }

    public static boolean isEnableUserNameRepeatFormat() {
        return isTrue("workflow.userNameRepeatFormat", true);
    }

    public static boolean isDisplaySetting() {
        return isTrue("workflow.displaySetting", false);
    }

    /**
     * The most entry rows a bill is loaded with; -1 loads them all.
     */
    public static int getMaxEntryCount(String entityNumber) {
        Object value = getConfigCenterVal("workflow.maxEntryCount." + entityNumber);
        // The key is per entity, such as "workflow.maxEntryCount." and the entity number; a value
        // that is not a plain integer, such as " 5", throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(String.valueOf(value));
    }

    /**
     * Whether the workflow runs as its own service, so jobs go to the workflow app.
     */
    public static boolean isDeployIdependent() {
        return isTrue("workflow.deployIndependent", false);
    }

    public static boolean isEvtNeedSubApp() {
        return isTrue("workflow.evtNeedSubApp", false);
    }

    /**
     * The most unconsumed event messages sent straight to the queue in a day; null for no limit.
     */
    public static String getSendEvtMqThreshold() {
        Object value = getConfigCenterVal("workflow.sendEvtMqThreshold");
        // The threshold is returned as text and is not parsed here.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The list is split on commas and compared as exact text, so "1, 2" matches id 1 but not 2; a
     * null id never matches.
     */
    private static boolean listed(String key, Object id) {
        Object value = getConfigCenterVal(key);
        return value != null && id != null
                && Arrays.asList(String.valueOf(value).split(",")).contains(String.valueOf(id));
    }

    /**
     * Whether the process instance's messages go to the slow queue.
     */
    public static boolean ifNeedAddSlowQueue(Long processInstanceId) {
        return listed("workflow.slowQueueProcInsts", processInstanceId);
    }

    public static boolean ifNeedAddUrgentQueue(Long processInstanceId) {
        return listed("workflow.urgentQueueProcInsts", processInstanceId);
    }

    /**
     * Whether the process instance's messages are held back instead of sent.
     */
    public static boolean ifNeedDownGrade(Long processInstanceId) {
        return listed("workflow.downGradeProcInsts", processInstanceId);
    }

    /**
     * Whether the jobs of the execution or subscription are suspended instead of run.
     */
    public static boolean ifNeedDegrade(Long id) {
        return listed("workflow.degradeIds", id);
    }

    /**
     * Whether consumed event jobs move to the event job history.
     */
    public static boolean ifMoveToHiJob() {
        return isTrue("workflow.evtMoveToHiJob", true);
    }

    /**
     * The format participants are shown in (such as "{name}|{position}"), or null.
     */
    public static String getDisplayInfo() {
        Object value = getConfigCenterVal("workflow.displayInfo");
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Whether the workflow engine runs in this environment.
     */
    public static boolean canRunWorkflow() {
        return isTrue("workflow.canRunWorkflow", true);
    }

    /**
     * What handing a task to another user is called ("转交" unless configured).
     */
    public static String getTransferName() {
        Object value = getConfigCenterVal("workflow.transferName");
        // The configured name is used as is in every language; only the default is translated.
        return value == null ? ResManager.loadKDString("转交", "WfConfigurationUtil_transferName", "bos-wf-engine")
                : String.valueOf(value);
    }

    /**
     * Whether bills under a process are strongly controlled by it.
     */
    public static boolean isSupportStrongControl() {
        return isTrue("workflow.supportStrongControl", false);
    }

    /**
     * Whether withdrawing a whole bill takes its process back to a user node in place of ending it.
     */
    public static boolean isBillWithdrawJumpToUserNode() {
        return isTrue("workflow.billWithdrawJumpToUserNode", false);
    }

    /**
     * The configured values of the keys, by key (null for a key not configured).
     */
    public static Map<String, Object> getConfigCenterVals(String[] keys) {
        // One lookup per key; repeated keys collapse into one entry and a null array throws
        // NullPointerException.
        Map<String, Object> values = new HashMap<>();
        for (String key : keys) {
            values.put(key, getConfigCenterVal(key));
        }
        return values;
    }

    /**
     * What coordinating a task with other users is called: the configured name, else "协办".
     */
    public static String getCoordinateName(String configured) {
        return WfUtils.isNotEmpty(configured) ? configured
                : ResManager.loadKDString("协办", "WfConfigurationUtil_coordinateName", "bos-wf-engine");
    }

    /**
     * What handing a task to another user is called: the configured name, else the default.
     */
    public static String getTransferName(String configured) {
        // An unset name falls back to the configured centre value, then to the translated default.
        return WfUtils.isNotEmpty(configured) ? configured : getTransferName();
    }

    /**
     * The class that makes the approval records of bills in place of the workflow, or null.
     */
    public static String getCustomApprovalRecordClass() {
        Object value = getConfigCenterVal("workflow.customApprovalRecordClass");
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Whether approval records are shown newest first.
     */
    public static boolean getRecordSortDesc() {
        return isTrue("workflow.recordSortDesc", false);
    }

    /**
     * Whether the cloud messenger (Yunzhijia) is opened for this environment.
     */
    public static boolean isYunzhijiaEnable() {
        return isTrue("workflow.yunzhijiaEnable", false);
    }

    /**
     * Whether a task page opened from the messenger's to-do list on the phone closes, in place of
     * going back to the list.
     */
    public static boolean getReturnToYjzTodo() {
        return isTrue("workflow.returnToYzjTodo", false);
    }

    /**
     * Whether nodes the process did not pass are left out of the next nodes offered.
     */
    public static boolean isIgnoreNoThroughNode() {
        return isTrue("workflow.ignoreNoThroughNode", false);
    }

    /**
     * Whether what a business operation asks the user is shown as its error.
     */
    public static boolean isShowInteractionMessage() {
        return isTrue("workflow.showInteractionMessage", false);
    }

    /**
     * Whether changed sensitive fields are shown to the approver before submitting.
     */
    public static boolean isShowSensitiveChange() {
        return isTrue("workflow.showSensitiveChange", true);
    }

    /**
     * Whether bills' data signatures are verified and added on approval.
     */
    public static boolean needDataSigned() {
        return isTrue("workflow.needDataSigned", false);
    }

    /**
     * Whether changes of sensitive fields are checked on approval.
     */
    public static boolean sensitiveChangeSwitch() {
        return isTrue("workflow.sensitiveChangeSwitch", false);
    }

    /**
     * What circulating a task is called ("workflow.circulationName").
     */
    public static String getCirculationName() {
        Object value = getConfigCenterVal("workflow.circulationName");
        return value == null ? ResManager.loadKDString("传阅", "WfConfigurationUtil_circulationName", "bos-wf-engine")
                : String.valueOf(value);
    }

    /**
     * The circulation name in every supported language; a new text each time, which the caller may
     * change.
     */
    public static ILocaleString getLocalCirculationName() {
        Object value = getConfigCenterVal("workflow.circulationName");
        // A configured name is copied unchanged into every language, so it is not translated; only
        // the default is.
        return value == null ? WfUtils.getPromptWordLocaleString("传阅", "WfConfigurationUtil_circulationName", "bos-wf-engine")
                : WfMultiLangUtils.getMultiLangValue(String.valueOf(value));
    }

    /**
     * What urging the handlers of a task is called ("workflow.urgeName"), in the language.
     */
    public static String getUrgeName(String lang) {
        Object value = getConfigCenterVal("workflow.urgeName");
        return value == null ? WfUtils.getPromptWord("催办", "WfConfigurationUtil_urgeName", lang, "bos-wf-engine")
                : String.valueOf(value);
    }

    /**
     * Whether a task may be opened only by the users who took part in its process.
     */
    public static boolean isAuthTaskRelatePersion() {
        return isTrue("workflow.authTaskRelatePersion", false);
    }

    /**
     * Whether the change log of a workflow role leaves out the dimension values of its rows.
     */
    public static boolean closeDimensionRecord() {
        return isTrue("workflow.closeDimensionRecord", false);
    }

    /**
     * Whether the rows of the workflow roles were repaired to tell admin organizations, so the
     * "include subordinate admin organizations" option can be offered.
     */
    public static boolean isRepairWorkflowRoleIncludeAdminSubComplete() {
        return isTrue("workflow.repairWorkflowRoleIncludeAdminSubComplete", false);
    }

    /**
     * Whether the participant chooser starts with the users worked out for each node selected.
     */
    public static boolean getChoosePerson() {
        return isTrue("workflow.choosePerson", true);
    }

    /**
     * Whether a bill of the entity may not enter its process when a next node has no participant
     * ("workflow.stopSubmitWhenNextPersonEmpty.&lt;entity&gt;").
     */
    public static boolean isStopSubmitWhenNextPersonEmpty(String entityNumber) {
        // The key is per entity, so each entity is switched on by its own row.
        return isTrue("workflow.stopSubmitWhenNextPersonEmpty." + entityNumber, false);
    }

    /**
     * Whether task fields that extensions add for business fields are shown in task lists too.
     */
    public static boolean isAllowExtendTaskFields() {
        return isTrue("workflow.allowExtendTaskFields", false);
    }

    /**
     * Whether handled tasks are queried from the comment history alone.
     */
    public static boolean isHiTaskSingleTableQuery() {
        return isTrue("workflow.hiTaskSingleTableQuery", false);
    }

    /**
     * Whether the comment history holds everything of the task history (its copy is complete).
     */
    public static boolean isUpdateHiTaskToHiCommentComplete() {
        return isTrue("workflow.updateHiTaskToHiCommentComplete", false);
    }

    /**
     * What coordinating a task with other users is called ("协办" unless configured).
     */
    public static String getCoordinateName() {
        Object value = getConfigCenterVal("workflow.coordinateName");
        // A null value must stay null here, since String.valueOf of a null Object gives the text
        // "null", which would be taken as the configured name.
        return getCoordinateName(value == null ? null : String.valueOf(value));
    }

    /**
     * Whether the design pages hide the settings that are not used here.
     */
    public static boolean isHideUnUseControls() {
        return isTrue("workflow.hideUnUseControls", false);
    }

    /**
     * What urging the handlers of a task is called, in the default language.
     */
    public static String getUrgeName() {
        return getUrgeName(null);
    }

    /**
     * The configured value of the key ("workflow." and the key), as text, or null.
     */
    public static String getConfigValue(String key) {
        Object value = getConfigCenterVal("workflow." + key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Whether the setting of the key ("workflow." and the key) is switched on ("ignorenextnode":
     * a next node without participants is submitted without asking; "ignoredefaultadvice": a
     * ready-made comment fills the approval message of every decision).
     */
    public static Boolean ignoreNextNode(String key) {
        // "workflow." is put in front, so pass the short key such as "ignorenextnode"; a missing
        // row gives false, and only "true" in any case gives true.
        return Boolean.valueOf(getConfigValue(key));
    }

    /**
     * Whether the approval page leaves every decision unchosen, in place of choosing the default
     * one.
     */
    public static boolean isCancelDefaultDecision() {
        return isTrue("workflow.cancelDefaultDecision", false);
    }

    /**
     * Whether the next handlers are shown by name only, in place of their display format.
     */
    public static boolean disablePreComputeParticipantPosition() {
        return isTrue("workflow.disablePreComputeParticipantPosition", false);
    }

    /**
     * Whether a decision's comment is taken from the common comments when the node offers none.
     */
    public static boolean enableGetCommentFromBasedata() {
        return isTrue("workflow.enableGetCommentFromBasedata", false);
    }

    /**
     * Whether the mobile bill summary shows the node's extra buttons.
     */
    public static boolean getMBillSummaryIsSupportExtendBtns() {
        return isTrue("workflow.mBillSummaryIsSupportExtendBtns", false);
    }

    /**
     * Whether the approval page works out the next nodes and their handlers in advance.
     */
    public static boolean getNextNodePrecomputation() {
        return isTrue("workflow.nextNodePrecomputation", false);
    }

    /**
     * Whether the approval page shows the feedback tab.
     */
    public static boolean getShowTabFeedback() {
        return isTrue("workflow.showTabFeedback", false);
    }

    /**
     * Whether the messenger integration of the type ("yunzhijia", "yunzhijiaeco", ...) is
     * switched on ("workflow.<type>.enable").
     */
    public static boolean isEnabled(String type) {
        // The key is built from the type, such as "workflow.yunzhijia.enable".
        return isTrue("workflow." + type + ".enable", false);
    }

    /**
     * The id of the messenger light app of the type and app ("workflow.<type>.<app>.lightAppId"),
     * or null; the tenant's own setting of the account, when given, comes first.
     */
    public static String getLightAppId(String type, String app, String accountId) {
        return getAppConfig(type, app, accountId, "lightAppId");
    }

    /**
     * The main enterprise id of the messenger ecosystem of the type and app
     * ("workflow.<type>.<app>.mainEid"), or null; the account's own setting, when given, comes
     * first.
     */
    public static String getEcoMainEid(String type, String app, String accountId) {
        return getAppConfig(type, app, accountId, "mainEid");
    }

    /**
     * The account's own key comes first, then the shared one: type "yunzhijia", app "a", account
     * "42" tries "workflow.yunzhijia.a.42.lightAppId", then "workflow.yunzhijia.a.lightAppId"; a
     * null account skips the first.
     */
    private static String getAppConfig(String type, String app, String accountId, String name) {
        Object value = accountId == null ? null
                : getConfigCenterVal("workflow." + type + "." + app + "." + accountId + "." + name);
        if (value == null) {
            value = getConfigCenterVal("workflow." + type + "." + app + "." + name);
        }
        return value == null ? null : String.valueOf(value);
    }
}
