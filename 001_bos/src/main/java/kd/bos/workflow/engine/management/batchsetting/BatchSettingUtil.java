/*
 * Static helpers behind workflow process-property batch setting. dispatchJobFormInfo opens a
 * real-time "wf" job form for the current user. When that form closes,
 * batchSettingTaskCloseCallBack releases the batch-setting mutex and reads the job's serialized
 * TaskInfo to decide success. requireBatchSettingMutexLock keeps batch setting and scheme saving
 * apart within one mutex group and reports the holder's user id on failure, which
 * showRequireFailedTip turns into a message. Other helpers check whether expressions, conditions
 * and participant references use only given expression prefixes, read nested element properties,
 * decide whether an old process version may be deleted, and build SQL IN lists.
 */
package kd.bos.workflow.engine.management.batchsetting;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cmd.management.CreateProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * <pre>
 * 批量设置工具类
 * </pre>
 */
public class BatchSettingUtil {

    private BatchSettingUtil(){}

    private static Log log = LogFactory.getLog(BatchSettingUtil.class);

    /**
     * Filled once in the static block from ConditionalRuleType.getTypes() and afterwards only read
     * by isConditionProperty.
     */
    private static Set<String> conditionTypes = new HashSet<>(16);

    /**
     * Setters keyed by scheme type; the static block registers only "default" and "custom".
     */
    private static Map<String, IPropertiesBatchSetter> settersMap = new HashMap<>();

    /**
     * Matches a brace-wrapped token such as "{ proc.amount }" and captures "proc.amount", dropping
     * inner spaces; the token allows only word characters, dots and underscores, so "{a-b}" is not
     * matched.
     */
    private static Pattern pattern = Pattern.compile("\\{\\s*([\\w\\._]+?)\\s*\\}");

    static {
        settersMap.put("default", new DefaultSchemePropertiesBatchSetter());
        settersMap.put("custom", new CustomSchemePropertiesBatchSetter());

        conditionTypes.addAll(ConditionalRuleType.getTypes());
    }

    /**
     * Returns null for any scheme type other than "default" or "custom", so callers must handle a
     * missing setter.
     */
    public static IPropertiesBatchSetter getPropertiesBatchSetter(String schemeType){
        return settersMap.get(schemeType);
    }

    /**
     * 将逗号分隔的类型字符串，转换为集合
     */
    public static Set<String> getStencilTypesFormString(String typesStr){
        // Empty input yields a fresh empty set rather than null.
        if (WfUtils.isEmpty(typesStr)){
            return new HashSet<>();
        }

        // Parts are not trimmed and duplicates collapse: "a,b,a" gives {a,b}, while "a, b" gives
        // "a" and " b".
        String[] types = typesStr.split(",");
        Set<String> stencilTypes = new HashSet<>(types.length);
        for (String type : types) {
            stencilTypes.add(type);
        }
        return stencilTypes;
    }

    /**
     * 创建流程图元素信息实体并保存至数据库
     * @param commandContext 命令上下文
     * @param entity 配置方案实体
     * @param data 流程图元素信息详情
     */
    public static void createProcessInfo(CommandContext commandContext, DynamicConfigSchemeEntity entity, String data) {
        ResourceEntity resource = commandContext.getResourceEntityManager().create();
        // The resource takes the scheme's JSON resource id, so the diagram data is stored under
        // the id the scheme entity already refers to.
        resource.setId(entity.getJsonResourceId());
        resource.setData(data);
        new CreateProcessInfoEntityCmd(resource, entity).execute(commandContext);
    }

    /**
     * 显示异步任务表单
     * @param view 原始表单
     * @param plugin 表单插件，用于回调
     * @param info 任务设置信息
     */
    public static void dispatchJobFormInfo(IFormView view, AbstractFormPlugin plugin, BatchSettingJobInfo info){
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("wf");
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs as the current user; a non-numeric user id makes Long.parseLong throw
        // before anything is dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(info.getName());
        // A random id per dispatch keeps repeated batch runs as separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(info.getTaskClassname());
        jobInfo.setParams(info.getParams());

        // The plugin receives the close event under the action id "taskcloseback", which is where
        // the job result gets handled.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskcloseback");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(info.getCaption());
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Backgrounding is allowed but stopping is not, so a dispatched job runs to its end.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName(info.getClickClassName());
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 处理异步任务结果
     * @return 返回true表示任务成功
     */
    public static boolean batchSettingTaskCloseCallBack(IFormView view, ClosedCallBackEvent e) {
        // The batch-setting lock is released first, whatever the outcome, so a missing result,
        // unfinished task or failed job still frees later batch-setting and scheme-save requests.
        releaseBatchSettingMutexLock("batch_setting_properties");

        Object returnData = e.getReturnData();
        // A non-Map return value, including null, means the form closed without a result.
        if (!(returnData instanceof Map)) {
            log.debug("returnData is null!");
            return false;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) returnData;
        String taskInfoStr = (String) data.get("taskinfo");
        if (WfUtils.isEmpty(taskInfoStr)) {
            log.debug("taskinfo is empty!");
            return false;
        }

        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // An unfinished task counts as not successful and shows no error.
        if (!taskInfo.isTaskEnd()) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> result = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);

        // Only Boolean TRUE under "success" counts; a missing or false value falls through to the
        // error notification.
        if (Boolean.TRUE.equals(result.get("success"))){
            return true;
        }

        // 获取错误消息
        String errormsg = (String)result.get("errormsg");
        view.showErrorNotification(String.format(ResManager.loadKDString("操作失败，原因：“%s”。", "BatchSettingUtil_1",
                "bos-wf-engine"), errormsg));
        return false;
    }

    /**
     * 申请批量设置时的互斥锁
     *
     * 互斥场景如下：
     *
     * 1> 申请批量设置的锁时，检测是否已有批量设置的锁或保存配置方案的锁，如果都没有，申请批量设置的锁
     *
     * 2> 申请保存配置方案的锁时，检测是否已有批量设置的锁，如果没有，申请保存配置方案的锁
     *
     * @param dataObjId 数据对象id，只能为 "batch_setting_properties" 或 "save_dynamic_scheme"
     * @return 结果
     */
    public static MutexResult requireBatchSettingMutexLock(String dataObjId) {

        MutexResult result = new MutexResult();

        // Both lock ids use this entity and operation and so the same mutex group, which lets each
        // request look up the other kind of lock.
        String entityId = "wf_processinfo";
        String opKey = "batchsetting";
        String mutexGroupId = MutexHelper.getMutexGroupId(entityId, opKey);

        // With no mutex group configured for this entity and operation, the request succeeds
        // without taking any lock.
        if (WfUtils.isEmpty(mutexGroupId)) {
            result.setSuccess(true);
            return result;
        }

        String userId = RequestContext.get().getUserId();

        // try-with-resources closes the DataMutex on every return path; an IOException from it is
        // wrapped in a KDException below.
        try (DataMutex dataMutex = DataMutex.create()) {

            // A scheme save conflicts only with batch setting; an existing scheme-save lock is not
            // checked on this path.
            if ("save_dynamic_scheme".equals(dataObjId)){

                // 如果有批量设置的互斥锁，保存配置方案申请失败
                Map<String, String> batchSetLock = dataMutex.getLockInfo("batch_setting_properties",
                        mutexGroupId, entityId);

                if (batchSetLock != null) {
                    log.debug(String.format("当前已有批量设置的锁，%s 申请保存配置方案的锁失败。 ",
                            userId));
                    setFailedMutexResult(result, batchSetLock);
                    return result;
                } else {
                    // 没有批量设置的锁，申请锁
                    result.setSuccess(true);
                    dataMutex.require(dataObjId, mutexGroupId, entityId, opKey, true);

                    return result;
                }
            }

            // 申请批量设置的锁，如果有批量设置的锁或保存配置方案的锁，申请失败

            Map<String, String> batchSetLock = dataMutex.getLockInfo("batch_setting_properties",
                    mutexGroupId, entityId);

            // Batch setting conflicts with both lock kinds: another batch run is checked here,
            // then a scheme save below. Example: user A holds "save_dynamic_scheme"; user B's
            // batch request passes this check, finds A's lock and fails carrying A's user id.
            if (batchSetLock != null) {
                // 已经有批量设置的锁，申请失败
                log.debug(String.format("当前已有批量设置的锁，%s 申请批量设置的锁失败。 ",
                        userId));
                setFailedMutexResult(result, batchSetLock);
                return result;
            }

            // 当前没有批量设置的锁
            // 判断是否有保存配置方案的锁
            Map<String, String> schemeModifyLock = dataMutex.getLockInfo("save_dynamic_scheme",
                    mutexGroupId, entityId);

            if (schemeModifyLock == null) {
                // 当前没有保存配置方案的锁，申请锁
                boolean isSuccess = dataMutex.require(dataObjId, mutexGroupId, entityId, opKey, true);
                result.setSuccess(isSuccess);

                // When require itself refuses, the holder comes from the DataMutex's own lock info
                // rather than a looked-up map.
                if (!isSuccess) {
                    setFailedMutexResult(result, dataMutex.getLockInfo());
                }

                return result;
            } else {
                // 已经有保存配置方案的锁，申请失败
                log.debug(String.format("当前已有配置方案保存的锁，%s 申请批量设置的锁失败。 ",
                        userId));
                setFailedMutexResult(result, schemeModifyLock);
                return result;
            }
        } catch (IOException e) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("申请互斥锁出错，原因：%s", "BatchSettingUtil_2",
                            "bos-wf-engine"), e.getMessage()));
            throw new KDException(e, ec);
        }
    }

    /**
     * Marks the result failed and, when the lock info has a non-empty "userid", stores it as a
     * long so the tip can name the holder; null info or a missing id leaves the user id unset.
     */
    private static void setFailedMutexResult(MutexResult result, Map<String, String> lockInfo) {
        result.setSuccess(false);
        if (lockInfo == null){
            return;
        }
        String userIdStr = lockInfo.get("userid");
        if (WfUtils.isNotEmpty(userIdStr)) {
            result.setUserId(Long.parseLong(userIdStr));
        }
    }

    /**
     * 释放批量设置时的互斥锁
     * @param dataObjId 数据对象id
     */
    public static void releaseBatchSettingMutexLock(String dataObjId) {
        // Uses the same entity and operation as requireBatchSettingMutexLock, so either lock id
        // passed here releases that lock.
        MutexHelper.release("wf_processinfo", "batchsetting", dataObjId);
    }

    /**
     * 显示锁申请失败的提示信息
     * @param view 表单
     * @param result 申请结果
     */
    public static void showRequireFailedTip(IFormView view, MutexResult result) {
        // The holder is named through result.getUserName().
        view.showMessage(String.format(ResManager.loadKDString("“%s”正在进行流程属性批量设置或方案设置，请稍后再试或联系管理员。",
                "BatchSettingUtil_3", "bos-wf-engine"), result.getUserName()));
    }

    /**
     * 获取流程图元素的属性值
     * @param cellProperties 流程图元素原始属性
     * @param batchSettingProperty 目标属性
     */
    public static Object getPropertyValue(Map<String, Object> cellProperties,
                                          BatchSettingProperty batchSettingProperty){
        String group = batchSettingProperty.getGroup();
        String property = batchSettingProperty.getProperty();
        // Example: group "base" and property "name" give the path "base.name"; an empty group
        // leaves just "name", which BpmnModelUtil.getProperty resolves in the element map.
        String path = property;
        if (WfUtils.isNotEmpty(group)) {
            path = String.format("%s.%s", group, property);
        }
        return BpmnModelUtil.getProperty(cellProperties, path);
    }

    /**
     * 是否为标准审批流决策节点的选项
     * @param number 选项标识
     * @return 是否标准审批流决策节点的选项
     */
    public static boolean isStandardDecisionOption(String number) {
        // Exact, case-sensitive match; "consent" or null returns false.
        return "Consent".equals(number) || "Reject".equals(number);
    }

    /**
     * 表达式中是否包含不属于指定分类下引入的表达式
     * @param expression 逻辑流程表达式
     * @param expressions 指定分类下引入的表达式
     */
    public static boolean isExpressionHasNotCommonExpression(String expression,
                                                             List<String> expressions) {

        // An empty expression has no tokens, so nothing can be outside the given expressions.
        if (WfUtils.isEmpty(expression)) {
            return false;
        }

        Matcher matcher = pattern.matcher(expression);
        // Each brace token must start with one of the given prefixes, and the first one that
        // doesn't returns true. Example: with ["proc."], "{proc.amount} > {bill.x}" passes
        // proc.amount, then fails on bill.x and returns true.
        while (matcher.find()) {
            String number = matcher.group(1);

            boolean matched = isExpressionMatched(number, expressions);

            if (!matched){
                return true;
            }
        }

        return false;
    }


    /**
     * 包含逻辑流程或脚本节点不属于指定分类的表达式
     * @param condition 逻辑流程和脚本节点表达式实体
     * @param expressions 指定分类下引入的表达式
     */
    public static boolean isConditionHasNotCommonExpression(Map<String, Object> condition,
                                                            List<String> expressions) {

        // A null condition or a missing or empty "entryentity" list returns false.
        if (condition == null){
            return false;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) condition.get("entryentity");

        if (items == null || items.isEmpty()){
            return false;
        }

        for (Map<String, Object> item : items) {
            // A row without "paramnumber" counts as unmatched and makes the result true.
            String paramnumber = (String) item.get("paramnumber");
            boolean matched = isExpressionMatched(paramnumber, expressions);
            if (!matched){
                return true;
            }
        }

        return false;
    }

    /**
     * 是否与指定的表达式之一匹配
     * @param number 表达式编号
     * @param expressions 指定的表达式
     */
    private static boolean isExpressionMatched(String number, List<String> expressions){
        // A prefix match, not equality; a null number never matches, and an empty list matches
        // nothing, so every token then counts as outside.
        for (String expression : expressions) {
            if (number != null && number.startsWith(expression)){
                return true;
            }
        }

        return false;
    }

    /**
     * 参与者引用的属性是否不属于指定分类下引入的表达式
     * @param type 参与者类型
     * @param referencePerson 引用属性
     */
    public static boolean isParticipantReferNotCommonExpression(String type, String referencePerson){

        // Only "relation" participants can reference expressions; other types return false.
        if (!"relation".equals(type)) {
            return false;
        }

        if (WfUtils.isEmpty(referencePerson)) {
            return false;
        }

        // References starting with ENTI_ or ENTRY_ are excluded from the check.
        if (referencePerson.startsWith("ENTI_") || referencePerson.startsWith("ENTRY_")) {
            return false;
        }

        // replace removes every "PROC_", not only a leading one: "PROC_amount" becomes "amount"
        // and returns true, while "PROC_initiator" becomes "initiator" and returns false.
        String expression = referencePerson.replace("PROC_", "");

        // 发起人和上一处理人表达式不计入
        return !("initiator".equals(expression) || "lastAssignee".equals(expression));
    }

    /**
     * 判断属性值是否为条件表达式
     * @param value 属性值
     */
    public static boolean isConditionProperty(Object value) {
        if (!(value instanceof Map)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) value;

        // The type must be a String found in the set loaded at class initialisation; any other
        // type value returns false.
        Object type = map.get("type");
        if (type instanceof String) {
            return conditionTypes.contains(type.toString());
        }

        return false;
    }

    /**
     * 判断指定的流程图可否删除
     * @param commandContext 命令上下文
     * @param procDefId 流程图id
     * @param state 指定流程的启用状态
     * @return 是否可以删除
     */
    public static boolean isProcessInfoCanBeDeleted(CommandContext commandContext,
                                            Long procDefId,
                                            String state){

        // Only versionstate and enable are loaded, as the checks below need nothing else.
        String field = String.format("%s,%s", "versionstate", "enable");
        ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
                .findById(procDefId, field);

        // The newest-version and enable-state checks come before the execution count, so the count
        // query runs only for candidates that pass them.
        if ("newest".equals(processDefinition.getVersionState())) {
            // 跳过最新版本的流程
            log.debug(String.format("%s is the newest.", procDefId));
            return false;
        }

        // A null state skips this check, so any enable value passes.
        if (state != null && !state.equals(processDefinition.getEnable())) {
            // 状态不同的，跳过
            log.debug(String.format("%s state is %s, expected: %s", procDefId,
                    processDefinition.getEnable(), state));
            return false;
        }

        long count = commandContext.getExecutionEntityManager()
                .countExecutionsByProcDefId(procDefId);

        // Any remaining execution of this definition blocks deletion.
        if (count > 0) {
            // 若存在执行对象，跳过删除
            log.debug(String.format("%s has running executions.", procDefId));
            return false;
        }
        return true;
    }

    /**
     * 当前用户是否拥有属性批量设置高级设置的权限
     * @return 是否拥有权限
     */
    public static boolean hasAdvancedSettingPermission(){
        // Checks a specific permission for the current user on wf_processinfo, the entity also
        // used for the batch-setting mutex.
        return PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()),
                "a479ec06000000ac", "wf_processinfo", "1CWJCD1V3PLN");
    }

    /**
     * 获取常规批量设置按钮名称
     */
    public static String getGeneralBatchSetBtnName(){
        // Localized label from the bos-wf-engine resource.
        return ResManager.loadKDString("批量修改", "BatchSettingUtil_4",
                "bos-wf-engine");
    }

    /**
     * 获取高级设置按钮名称
     */
    public static String getAdvancedBatchSetBtnName(){
        return ResManager.loadKDString("属性批量设置", "BatchSettingUtil_5",
                "bos-wf-engine");
    }

    /**
     * 获取 sql 语句中 in 条件
     * @param values in 中的值
     */
    public static String getInCondition(Collection<Long> values){
        // The index counted against size puts a comma after every value except the last. Example:
        // [3, 7] gives "(3,7)", a single 5 gives "(5)", and an empty collection gives "()".
        int index = 0;
        int size = values.size();
        StringBuilder sb = new StringBuilder("(");
        for (Long value : values) {
            sb.append(value);
            if (index < size - 1){
                sb.append(',');
            }
            index++;
        }
        sb.append(')');
        return sb.toString();
    }
}
