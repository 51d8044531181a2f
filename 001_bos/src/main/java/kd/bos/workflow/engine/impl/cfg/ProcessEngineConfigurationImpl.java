/*
 * Builds every engine component once, in field initializers that pass this configuration to each
 * manager, and hands the same instances out through getters. Java runs the field initializers and
 * the instance block in textual order before the constructor body, so all managers already exist,
 * and the two declared near the end are already registered, when the constructor runs. The
 * constructor fills entityManagers by entity name and jobHandlers by job type; both are plain
 * HashMaps, read afterwards through getEntityManager and getJobHandlers. The process definition
 * cache is the one map wrapped for concurrent use, and the task service alone is created late, on
 * first request.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtHiJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManagerImpl;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutorImpl;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobManager;
import kd.bos.workflow.engine.impl.jobexecutor.ProcessExecutionJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TerminateProcessJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManagerImpl;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManagerImpl;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.runtime.Clock;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManagerImpl;

/**
 * The process engine's configuration: it creates the engine's parts once and hands them out.
 */
public class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {

    /**
     * The job handlers of the business event centre, registered by type when the engine starts.
     */
    private static final String[] JOB_HANDLERS = {
        "kd.bos.bec.engine.servicehanler.EventDispatchJobHandler",
        "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler" };

    /**
     * The job types that move a process from node to node.
     */
    private static final String[] PROCESS_EXECUTION_JOBS = { "start-process-event", "address-process-event",
        "async-continuation" };

    /**
     * A method reference to a Date constructor, so each call of the clock builds a new Date
     * instead of keeping one fixed instant; being protected and non-final, the field can be
     * replaced by a subclass.
     */
    protected Clock clock = Date::new;
    /**
     * Components receive this configuration while it is still being built: a field declared
     * further down is still null at that moment, so a constructor that reads it through a getter
     * sees null.
     */
    protected CommandExecutor commandExecutor = new CommandExecutorImpl(this);
    protected AsyncExecutor asyncExecutor = new AsyncExecutor();
    protected ActivitiEventDispatcher eventDispatcher = new ActivitiEventDispatcher();
    protected FailedJobCommandFactory failedJobCommandFactory = new FailedJobCommandFactory();
    protected JobManager jobManager = new DefaultJobManager(this);
    protected ExecuteJobManager executeJobManager = new ExecuteJobManager(this);
    /**
     * Keyed by the handler's own type string, so each type has at most one handler.
     */
    protected Map<String, AbstractJobHandler> jobHandlers = new HashMap<>();
    /**
     * False unless a subclass sets it; this class has no setter for it or for the flag below,
     * which starts true.
     */
    protected boolean enableExecutionRelationshipCounts;
    protected boolean enableBecEventDispatcher = true;
    /**
     * Not an entity manager, so it never goes into entityManagers.
     */
    protected EvtJobManager evtJobManager = new EvtJobManager(this);

    /**
     * Every entity manager field of this class is built here with this configuration and later put
     * into entityManagers; the getters return these same objects on every call.
     */
    protected JobEntityManager jobEntityManager = new JobEntityManagerImpl(this);
    protected DeadLetterJobEntityManager deadLetterJobEntityManager = new DeadLetterJobEntityManagerImpl(this);
    protected TimerJobEntityManager timerJobEntityManager = new TimerJobEntityManagerImpl(this);
    protected ExecutionEntityManager executionEntityManager = new ExecutionEntityManagerImpl(this);
    protected HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager = new HistoricProcessInstanceEntityManagerImpl(this);
    /**
     * The event-centre job managers are registered alongside the engine's own, so getEntityManager
     * reaches them by entity name as well.
     */
    protected EvtJobEntityManager evtJobEntityManager = new EvtJobEntityManagerImpl(this);
    protected EvtHiJobEntityManager evtHiJobEntityManager = new EvtHiJobEntityManager(this);
    protected EvtDeadLetterJobEntityManager evtDeadLetterJobEntityManager = new EvtDeadLetterJobEntityManager(this);
    /**
     * Entity name to manager, 30 registrations in all: 12 and 15 from the constructor's two loops,
     * 1 for the role manager, 2 from the instance block. A repeated entity name keeps only the
     * manager put last.
     */
    protected Map<String, AbstractEntityManager<?>> entityManagers = new HashMap<>();
    protected ModelEntityManager modelEntityManager = new ModelEntityManagerImpl(this);
    protected ResourceEntityManager resourceEntityManager = new ResourceEntityManagerImpl(this);
    protected ProcessDefinitionEntityManager processDefinitionEntityManager = new ProcessDefinitionEntityManagerImpl(this);
    protected DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager = new DynamicConfigSchemeEntityManagerImpl(this);

    protected TaskEntityManager taskEntityManager = new TaskEntityManagerImpl(this);
    protected IdentityLinkEntityManager identityLinkEntityManager = new IdentityLinkEntityManagerImpl(this);
    protected HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = new HistoricIdentityLinkEntityManagerImpl(this);
    protected HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager = new HistoricTaskInstanceEntityManagerImpl(this);
    protected HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = new HistoricActivityInstanceEntityManagerImpl(this);
    protected HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager = new HistoricVariableInstanceEntityManagerImpl(this);
    protected OperationLogEntityManager operationLogEntityManager = new OperationLogEntityManagerImpl(this);
    protected TaskHandleLogEntityManager taskHandleLogEntityManager = new TaskHandleLogEntityManagerImpl(this);
    protected RuleTaskRelationEntityManager ruleTaskRelationEntityManager = new RuleTaskRelationEntityManagerImpl(this);
    protected TaskMarkEntityManager taskMarkEntityManager = new TaskMarkEntityManagerImpl(this);
    protected DurationDetailEntityManager durationDetailEntityManager = new DurationDetailEntityManagerImpl(this);
    protected DelegateSettingEntityManager delegateSettingEntityManager = new DelegateSettingEntityManagerImpl(this);
    protected AuditPointInstanceEntityManager auditPointInstanceEntityManager = new AuditPointInstanceEntityManagerImpl(this);
    protected HiUserActInstEntityManager hiUserActInstEntityManager = new HiUserActInstEntityManagerImpl(this);
    protected SuspendedJobEntityManager suspendedJobEntityManager = new SuspendedJobEntityManagerImpl(this);
    /**
     * Plain helpers made without the configuration, unlike the managers above.
     */
    protected TaskHelper taskHelper = new TaskHelper();
    protected ListenerNotificationHelper listenerNotificationHelper = new ListenerNotificationHelper();
    protected HistoryManager historyManager = new HistoryManager();
    protected MessageService messageService = new MessageServiceImpl();
    /**
     * Each single get or put is synchronized on the wrapper; iterating the map still needs the
     * caller to hold the map's lock.
     */
    protected Map<Long, Process> processDefinitionCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Stays null until getTaskService first runs.
     */
    protected TaskService taskService;
    /**
     * Declared among the fields but registered on its own after the constructor's two loops.
     */
    protected RoleEntityManager roleEntityManager = new RoleEntityManagerImpl(this);

    /**
     * Runs after every field initializer and after the instance block near the end of the class;
     * it registers entity managers first, then job handlers.
     */
    public ProcessEngineConfigurationImpl() {
        // The fields are typed by their manager interfaces, so they are gathered as Object and
        // cast; a manager that does not extend AbstractEntityManager fails here with
        // ClassCastException and no configuration is built.
        for (Object manager : new Object[] { jobEntityManager, deadLetterJobEntityManager, timerJobEntityManager,
            executionEntityManager, historicProcessInstanceEntityManager, evtJobEntityManager,
            evtHiJobEntityManager, evtDeadLetterJobEntityManager, modelEntityManager, resourceEntityManager,
            processDefinitionEntityManager, dynamicConfigSchemeEntityManager }) {
            AbstractEntityManager<?> entityManager = (AbstractEntityManager<?>) manager;
            // Keyed by the manager's own entity name, the key getEntityManager later expects.
            entityManagers.put(entityManager.getEntityName(), entityManager);
        }
        for (Object manager : new Object[] { taskEntityManager, identityLinkEntityManager,
            historicIdentityLinkEntityManager, historicTaskInstanceEntityManager, historicActivityInstanceEntityManager,
            historicVariableInstanceEntityManager, operationLogEntityManager, taskHandleLogEntityManager,
            ruleTaskRelationEntityManager, taskMarkEntityManager, durationDetailEntityManager,
            delegateSettingEntityManager, auditPointInstanceEntityManager, hiUserActInstEntityManager,
            suspendedJobEntityManager }) {
            AbstractEntityManager<?> entityManager = (AbstractEntityManager<?>) manager;
            entityManagers.put(entityManager.getEntityName(), entityManager);
        }
        // The role manager gets the same cast and key as the managers in the loops.
        entityManagers.put(((AbstractEntityManager<?>) roleEntityManager).getEntityName(),
                (AbstractEntityManager<?>) roleEntityManager);
        // Event-centre handlers are loaded by class name, so they are resolved only at run time;
        // each must extend AbstractJobHandler and have a no-argument constructor.
        for (String handlerClass : JOB_HANDLERS) {
            try {
                // getDeclaredConstructor finds a no-argument constructor of any access, but
                // newInstance still obeys access rules, so one not reachable from here fails with
                // IllegalAccessException and is caught below.
                addJobHandler((AbstractJobHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // A missing class or constructor stops construction of the whole configuration,
                // naming the class in the message.
                throw new IllegalStateException("cannot register job handler " + handlerClass, e);
            }
        }
        for (String type : PROCESS_EXECUTION_JOBS) {
            // One instance per type string, so start-process-event, address-process-event and
            // async-continuation each get their own handler.
            addJobHandler(new ProcessExecutionJobHandler(type));
        }
        // Added last; since registration replaces by type, a handler added later for a type
        // already present wins.
        addJobHandler(new TerminateProcessJobHandler());
    }

    @Override
    public Clock getClock() {
        return clock;
    }

    /**
     * Like the other getters, returns the instance made at construction, the same object on every
     * call.
     */
    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    public AsyncExecutor getAsyncExecutor() {
        return asyncExecutor;
    }

    public ActivitiEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public FailedJobCommandFactory getFailedJobCommandFactory() {
        return failedJobCommandFactory;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public ExecuteJobManager getExecuteJobManager() {
        return executeJobManager;
    }

    public void addJobHandler(AbstractJobHandler handler) {
        // put replaces any handler of the same type: registering a second handler for
        // async-continuation drops the one the constructor added.
        jobHandlers.put(handler.getType(), handler);
    }

    /**
     * The live map, not a copy, so a caller's changes are seen by this configuration.
     */
    public Map<String, AbstractJobHandler> getJobHandlers() {
        return jobHandlers;
    }

    public boolean isEnableExecutionRelationshipCounts() {
        return enableExecutionRelationshipCounts;
    }

    public JobEntityManager getJobEntityManager() {
        return jobEntityManager;
    }

    public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
        return deadLetterJobEntityManager;
    }

    public TimerJobEntityManager getTimerJobEntityManager() {
        return timerJobEntityManager;
    }

    public ExecutionEntityManager getExecutionEntityManager() {
        return executionEntityManager;
    }

    public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
        return historicProcessInstanceEntityManager;
    }

    /**
     * The manager of the entities of the entity number.
     */
    public AbstractEntityManager<?> getEntityManager(String entityNumber) {
        // Only names registered during construction are present; an unknown or null entity number
        // throws instead of returning null.
        AbstractEntityManager<?> manager = entityManagers.get(entityNumber);
        if (manager == null) {
            throw new IllegalArgumentException("no entity manager of " + entityNumber);
        }
        return manager;
    }

    /**
     * Whether the engine triggers business events of its own (such as a process suspended by an
     * error).
     */
    public boolean isEnableBecEventDispatcher() {
        return enableBecEventDispatcher;
    }

    public EvtJobManager getEvtJobManager() {
        return evtJobManager;
    }

    public EvtJobEntityManager getEvtJobEntityManager() {
        return evtJobEntityManager;
    }

    public EvtHiJobEntityManager getEvtHiJobEntityManager() {
        return evtHiJobEntityManager;
    }

    public EvtDeadLetterJobEntityManager getEvtDeadLetterJobEntityManager() {
        return evtDeadLetterJobEntityManager;
    }

    public ModelEntityManager getModelEntityManager() {
        return modelEntityManager;
    }

    public ResourceEntityManager getResourceEntityManager() {
        return resourceEntityManager;
    }

    public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
        return processDefinitionEntityManager;
    }

    public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
        return dynamicConfigSchemeEntityManager;
    }

    public TaskEntityManager getTaskEntityManager() {
        return taskEntityManager;
    }

    public IdentityLinkEntityManager getIdentityLinkEntityManager() {
        return identityLinkEntityManager;
    }

    public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
        return historicIdentityLinkEntityManager;
    }

    public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
        return historicTaskInstanceEntityManager;
    }

    public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
        return historicActivityInstanceEntityManager;
    }

    public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
        return historicVariableInstanceEntityManager;
    }

    public OperationLogEntityManager getOperationLogEntityManager() {
        return operationLogEntityManager;
    }

    public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
        return taskHandleLogEntityManager;
    }

    public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
        return ruleTaskRelationEntityManager;
    }

    public TaskMarkEntityManager getTaskMarkEntityManager() {
        return taskMarkEntityManager;
    }

    public DurationDetailEntityManager getDurationDetailEntityManager() {
        return durationDetailEntityManager;
    }

    public DelegateSettingEntityManager getDelegateSettingEntityManager() {
        return delegateSettingEntityManager;
    }

    public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
        return auditPointInstanceEntityManager;
    }

    public HiUserActInstEntityManager getHiUserActInstEntityManager() {
        return hiUserActInstEntityManager;
    }

    public SuspendedJobEntityManager getSuspendedJobEntityManager() {
        return suspendedJobEntityManager;
    }

    public TaskHelper getTaskHelper() {
        return taskHelper;
    }

    public ListenerNotificationHelper getListenerNotificationHelper() {
        return listenerNotificationHelper;
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    @Override
    public MessageService getMessageService() {
        return messageService;
    }

    /**
     * The deployed process models, by process definition id.
     */
    public Map<Long, Process> getProcessDefinitionCache() {
        // The synchronized map itself, so every caller shares and changes the one cache.
        return processDefinitionCache;
    }

    /**
     * The task service of this engine, created when first asked for (the service reaches the
     * engine through the default engine, which is built only after this configuration).
     */
    public synchronized TaskService getTaskService() {
        // Checked under this configuration's lock, so concurrent first callers get a single
        // TaskServiceImpl and later calls return it without building another.
        if (taskService == null) {
            taskService = new TaskServiceImpl();
        }
        return taskService;
    }

    /**
     * Although declared after the methods, these are initialized in textual order with the other
     * fields, before the constructor body, and see every field above already set.
     */
    protected TaskCenterNavigationEntityManager taskCenterNavigationEntityManager = new TaskCenterNavigationEntityManagerImpl(this);
    protected CommentEntityManager commentEntityManager = new CommentEntityManagerImpl(this);

    {
        // An instance initializer, run right after the two fields above and before the constructor
        // body, so these two managers enter entityManagers ahead of the constructor's own loops.
        for (Object manager : new Object[] { taskCenterNavigationEntityManager, commentEntityManager }) {
            AbstractEntityManager<?> entityManager = (AbstractEntityManager<?>) manager;
            entityManagers.put(entityManager.getEntityName(), entityManager);
        }
    }

    public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
        return taskCenterNavigationEntityManager;
    }

    public CommentEntityManager getCommentEntityManager() {
        return commentEntityManager;
    }
}
