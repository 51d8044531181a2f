package kd.bos.workflow.engine.impl.cfg;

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
import kd.bos.workflow.engine.runtime.Clock;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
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

    protected Clock clock = Date::new;
    protected CommandExecutor commandExecutor = new CommandExecutorImpl(this);
    protected AsyncExecutor asyncExecutor = new AsyncExecutor();
    protected ActivitiEventDispatcher eventDispatcher = new ActivitiEventDispatcher();
    protected FailedJobCommandFactory failedJobCommandFactory = new FailedJobCommandFactory();
    protected JobManager jobManager = new DefaultJobManager(this);
    protected ExecuteJobManager executeJobManager = new ExecuteJobManager(this);
    protected Map<String, AbstractJobHandler> jobHandlers = new HashMap<>();
    protected boolean enableExecutionRelationshipCounts;
    protected boolean enableBecEventDispatcher = true;
    protected EvtJobManager evtJobManager = new EvtJobManager(this);

    protected JobEntityManager jobEntityManager = new JobEntityManagerImpl(this);
    protected DeadLetterJobEntityManager deadLetterJobEntityManager = new DeadLetterJobEntityManagerImpl(this);
    protected TimerJobEntityManager timerJobEntityManager = new TimerJobEntityManagerImpl(this);
    protected ExecutionEntityManager executionEntityManager = new ExecutionEntityManagerImpl(this);
    protected HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager = new HistoricProcessInstanceEntityManagerImpl(this);
    protected EvtJobEntityManager evtJobEntityManager = new EvtJobEntityManagerImpl(this);
    protected EvtHiJobEntityManager evtHiJobEntityManager = new EvtHiJobEntityManager(this);
    protected EvtDeadLetterJobEntityManager evtDeadLetterJobEntityManager = new EvtDeadLetterJobEntityManager(this);
    protected Map<String, AbstractEntityManager<?>> entityManagers = new HashMap<>();
    protected ModelEntityManager modelEntityManager = new ModelEntityManagerImpl(this);
    protected ResourceEntityManager resourceEntityManager = new ResourceEntityManagerImpl(this);
    protected ProcessDefinitionEntityManager processDefinitionEntityManager = new ProcessDefinitionEntityManagerImpl(this);
    protected DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager = new DynamicConfigSchemeEntityManagerImpl(this);

    public ProcessEngineConfigurationImpl() {
        for (Object manager : new Object[] { jobEntityManager, deadLetterJobEntityManager, timerJobEntityManager,
            executionEntityManager, historicProcessInstanceEntityManager, evtJobEntityManager,
            evtHiJobEntityManager, evtDeadLetterJobEntityManager, modelEntityManager, resourceEntityManager,
            processDefinitionEntityManager, dynamicConfigSchemeEntityManager }) {
            AbstractEntityManager<?> entityManager = (AbstractEntityManager<?>) manager;
            entityManagers.put(entityManager.getEntityName(), entityManager);
        }
        for (String handlerClass : JOB_HANDLERS) {
            try {
                addJobHandler((AbstractJobHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot register job handler " + handlerClass, e);
            }
        }
        for (String type : PROCESS_EXECUTION_JOBS) {
            addJobHandler(new ProcessExecutionJobHandler(type));
        }
        addJobHandler(new TerminateProcessJobHandler());
    }

    @Override
    public Clock getClock() {
        return clock;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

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
        jobHandlers.put(handler.getType(), handler);
    }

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
}
