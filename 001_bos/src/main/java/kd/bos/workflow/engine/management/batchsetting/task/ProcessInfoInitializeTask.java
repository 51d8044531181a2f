/*
 * Runs as a scheduled task that initializes batch-setting process data for each process definition
 * id the management service returns. It works through the ids one at a time and reports progress
 * before each one. A failure on one definition is counted, described and logged, and the remaining
 * definitions are still processed. At the end the counts and the failure text are fed back as
 * custom data.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 批量设置流程数据初始化任务
 */
public class ProcessInfoInitializeTask extends AbstractTask {
    private Log log = LogFactory.getLog(this.getClass());

    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // Only a Boolean true under this key sets the flag; a missing value or another object,
        // such as the string "true", leaves it false.
        boolean ongoing = Boolean.TRUE.equals(params.get("ongoing"));
        // String.valueOf turns a missing entry into the text "null", and that text is then used as
        // the language.
        String language = String.valueOf(params.get("language"));
        WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = workflowService.getRepositoryService();

        List<Long> procDefIds = workflowService.getManagementService().findToBeInitializedProcDefIds(ongoing);

        // With nothing to initialize, the task returns without reporting any progress or custom
        // data.
        if (procDefIds.isEmpty()) {
            return;
        }

        int progress = 0;
        int failed = 0;
        int successed = 0;
        StringBuilder failedMessage = new StringBuilder();
        int size = procDefIds.size();
        for (int i = 0; i < size; i++) {
            Long procDefId = procDefIds.get(i);
            String msg = String.format(WfUtils.getPromptWord("初始化批量设置流程数据  %1$s / %2$s", "ProcessInfoInitializeTask_1", language, "bos-wf-engine"),
                    i + 1, size);
            // Progress counts only the items already finished, before the current one runs: with
            // four definitions it reports 0, 25, 50 and 75, while the message shows 1/4 to 4/4.
            progress = 100 * i / size;
            this.feedbackProgress(progress, msg, null);
            // The stop request is checked once per definition, after progress is fed back and
            // before that definition is initialized.
            if (this.isStop()) {
                this.stop();
            }

            try {
                initProcessInfo(workflowService, procDefId, language);
                successed++;
            } catch (Exception e) {
                failed++;
                //当前批量设置初始化失败的流程定义
                ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) repositoryService.findEntityById(procDefId, "wf_processdefinition", "name,key");

                // Each failure line begins with two spaces and has no other separator, so all
                // failures end up in one string.
                failedMessage.append("  ")
                        .append(String.format(WfUtils.getPromptWord("初始化流程失败，流程名称：%1$s，流程编码：%2$s，原因：%3$s", "ProcessInfoInitializeTask_2", language, "bos-wf-engine"),
                                processDefinitionEntity.getName(), processDefinitionEntity.getKey(), e.getMessage()
                        ));
                // The log keeps the definition id and the full stack trace, which the failure
                // message leaves out.
                log.error(String.format("%s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
            }
        }

        HashMap<String, Object> customData = new HashMap<>();
        customData.put("failed", failed);
        customData.put("successed", successed);
        customData.put("failedMessage", failedMessage.toString());

        this.feedbackCustomdata(customData);

    }


    /**
     * 初始化流程定义对应的流程数据
     */
    private void initProcessInfo(WorkflowService workflowService, Long procDefId, String language) {

        workflowService.getManagementService().initProcessInfoByProcDefId(procDefId, language);
    }

}
