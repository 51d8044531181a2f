/*
 * Holds the state of one command run by CommandExecutorImpl: the command, the engine configuration
 * that its many getters read from, per-command caches, the entities inserted during the run and
 * the listeners to notify. A nested command run with a reusable config shares this context, so
 * everything collected here belongs to the outermost command. The executor calls close after the
 * command returns, then closed once the context has been removed from the thread. If the command
 * or close throws, the executor calls closeFailure instead and closed never runs. Each getter asks
 * the configuration at call time, so apart from the caches and lists nothing is held here.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtHiJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;

/**
 * The context of one running command: the engine's parts it uses, what it loads, and the listeners
 * told when it closes.
 */
public class CommandContext {

    /**
     * The command this context was created for; a nested command that reuses the context does not
     * replace it, so this stays the outermost one.
     */
    protected Command<?> command;
    protected ProcessEngineConfigurationImpl processEngineConfiguration;
    /**
     * Lives as long as the context and is never cleared here, so an entry put by one step is seen
     * by every later step and nested command of the same run.
     */
    protected Map<String, Object> cachedDynamicObj = new HashMap<>();
    /**
     * Kept in call order: addCloseListener appends, addCloseListenerFirst puts in front, and every
     * notification walks the list from index 0.
     */
    protected List<CommandContextCloseListener> closeListeners = new ArrayList<>();
    /**
     * Keyed by entity id and linked, so close saves in first-insert order; adding an entity whose
     * id is already present replaces the entity but keeps its place, e.g. ids 5, 7, then 5 again
     * are saved as 5 (the newer object), then 7.
     */
    protected Map<Long, Entity> insertedEntities = new LinkedHashMap<>();

    public CommandContext(Command<?> command, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.command = command;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public Command<?> getCommand() {
        return command;
    }

    /**
     * Business objects loaded during this command, by cache key.
     */
    public Map<String, Object> getCachedDynamicObj() {
        // The live map is returned, so callers read and fill the cache directly.
        return cachedDynamicObj;
    }

    public void addCloseListener(CommandContextCloseListener listener) {
        // A listener added twice is kept twice and so is called twice.
        closeListeners.add(listener);
    }

    /**
     * A listener put first is called before all those already added, for closing, closed and
     * closeFailure alike; after two calls the later one is at the front.
     */
    public void addCloseListenerFirst(CommandContextCloseListener listener) {
        closeListeners.add(0, listener);
    }

    /**
     * An entity inserted by this command: it is saved again when the command closes, so that
     * what the command sets on it afterwards is kept.
     */
    public void addInsertedEntity(Entity entity) {
        // The id must be set before this call, since it is the key that removeInsertedEntity and
        // later adds match on.
        insertedEntities.put(entity.getId(), entity);
    }

    /**
     * An entity deleted by this command is not saved again.
     */
    public void removeInsertedEntity(Long id) {
        // An id that was never added is ignored.
        insertedEntities.remove(id);
    }

    /**
     * Ends the command's work: the entities it inserted are saved with their last changes, then
     * the listeners are told it is closing. Listeners added while closing are told too.
     */
    public void close() {
        // Each entity is saved in its own save call, in the map's order, and all of these saves
        // finish before any listener's closing is called.
        for (Entity entity : insertedEntities.values()) {
            SaveServiceHelper.save(new DynamicObject[] { entity.getDynamicObject() });
        }
        // Clearing means a second close saves nothing again, though the listeners below are called
        // once more.
        insertedEntities.clear();
        // If a save or a listener throws, the listeners after it get no closing call, and the
        // executor goes on to call closeFailure on every listener.
        for (int i = 0; i < closeListeners.size(); i++) {
            closeListeners.get(i).closing(this);
        }
    }

    /**
     * Tells the listeners that the command's work is final.
     */
    public void closed() {
        // The executor calls this only after a successful close and after removing this context
        // from the thread; the size is read on each pass, so a listener added here is called too.
        for (int i = 0; i < closeListeners.size(); i++) {
            closeListeners.get(i).closed(this);
        }
    }

    /**
     * Ends a command that failed.
     */
    public void closeFailure(Throwable exception) {
        // Each listener receives only the context, not the exception; they are called in list
        // order, and the executor rethrows the command's exception once this returns.
        for (int i = 0; i < closeListeners.size(); i++) {
            closeListeners.get(i).closeFailure(this);
        }
    }

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    /**
     * This getter and the ones below call the configuration every time, so they return whatever it
     * holds at that moment and need a non-null configuration from the constructor.
     */
    public ActivitiEventDispatcher getEventDispatcher() {
        return processEngineConfiguration.getEventDispatcher();
    }

    public FailedJobCommandFactory getFailedJobCommandFactory() {
        return processEngineConfiguration.getFailedJobCommandFactory();
    }

    public JobManager getJobManager() {
        return processEngineConfiguration.getJobManager();
    }

    public ExecuteJobManager getExecuteJobManager() {
        return processEngineConfiguration.getExecuteJobManager();
    }

    public JobEntityManager getJobEntityManager() {
        return processEngineConfiguration.getJobEntityManager();
    }

    public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
        return processEngineConfiguration.getDeadLetterJobEntityManager();
    }

    public TimerJobEntityManager getTimerJobEntityManager() {
        return processEngineConfiguration.getTimerJobEntityManager();
    }

    public ExecutionEntityManager getExecutionEntityManager() {
        return processEngineConfiguration.getExecutionEntityManager();
    }

    public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
        return processEngineConfiguration.getHistoricProcessInstanceEntityManager();
    }

    public EvtJobManager getEvtJobManager() {
        return processEngineConfiguration.getEvtJobManager();
    }

    public EvtJobEntityManager getEvtJobEntityManager() {
        return processEngineConfiguration.getEvtJobEntityManager();
    }

    public EvtHiJobEntityManager getEvtHiJobEntityManager() {
        return processEngineConfiguration.getEvtHiJobEntityManager();
    }

    public EvtDeadLetterJobEntityManager getEvtDeadLetterJobEntityManager() {
        return processEngineConfiguration.getEvtDeadLetterJobEntityManager();
    }

    /**
     * One entry per user id: putting a second position for the same user replaces the first, and
     * entries last as long as this context.
     */
    protected Map<Long, kd.bos.workflow.engine.identity.ParticipantPositionEntity> userPositionCache = new HashMap<>();

    /**
     * The position and department a participant was given during this command, or null.
     */
    public kd.bos.workflow.engine.identity.ParticipantPositionEntity getUserPosoitionCache(Long userId) {
        // Null for any user not put during this context.
        return userPositionCache.get(userId);
    }

    public void putUserPosoitionCache(kd.bos.workflow.engine.identity.ParticipantPositionEntity positionEntity) {
        // The key comes from the entity's own user id, so that id must be set before the entity is
        // cached.
        userPositionCache.put(positionEntity.getUserId(), positionEntity);
    }

    public ModelEntityManager getModelEntityManager() {
        return processEngineConfiguration.getModelEntityManager();
    }

    public ResourceEntityManager getResourceEntityManager() {
        return processEngineConfiguration.getResourceEntityManager();
    }

    public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
        return processEngineConfiguration.getProcessDefinitionEntityManager();
    }

    public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
        return processEngineConfiguration.getDynamicConfigSchemeEntityManager();
    }

    public TaskEntityManager getTaskEntityManager() {
        return processEngineConfiguration.getTaskEntityManager();
    }

    public IdentityLinkEntityManager getIdentityLinkEntityManager() {
        return processEngineConfiguration.getIdentityLinkEntityManager();
    }

    public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
        return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
    }

    public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
        return processEngineConfiguration.getHistoricTaskInstanceEntityManager();
    }

    public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
        return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
    }

    public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
        return processEngineConfiguration.getHistoricVariableInstanceEntityManager();
    }

    public OperationLogEntityManager getOperationLogEntityManager() {
        return processEngineConfiguration.getOperationLogEntityManager();
    }

    public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
        return processEngineConfiguration.getTaskHandleLogEntityManager();
    }

    public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
        return processEngineConfiguration.getRuleTaskRelationEntityManager();
    }

    public TaskMarkEntityManager getTaskMarkEntityManager() {
        return processEngineConfiguration.getTaskMarkEntityManager();
    }

    public DurationDetailEntityManager getDurationDetailEntityManager() {
        return processEngineConfiguration.getDurationDetailEntityManager();
    }

    public DelegateSettingEntityManager getDelegateSettingEntityManager() {
        return processEngineConfiguration.getDelegateSettingEntityManager();
    }

    public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
        return processEngineConfiguration.getAuditPointInstanceEntityManager();
    }

    public HiUserActInstEntityManager getHiUserActInstEntityManager() {
        return processEngineConfiguration.getHiUserActInstEntityManager();
    }

    public SuspendedJobEntityManager getSuspendedJobEntityManager() {
        return processEngineConfiguration.getSuspendedJobEntityManager();
    }

    public TaskHelper getTaskHelper() {
        return processEngineConfiguration.getTaskHelper();
    }

    public HistoryManager getHistoryManager() {
        return processEngineConfiguration.getHistoryManager();
    }

    public MessageService getMessageService() {
        return processEngineConfiguration.getMessageService();
    }

    public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
        return processEngineConfiguration.getTaskCenterNavigationEntityManager();
    }

    public CommentEntityManager getCommentEntityManager() {
        return processEngineConfiguration.getCommentEntityManager();
    }
}
