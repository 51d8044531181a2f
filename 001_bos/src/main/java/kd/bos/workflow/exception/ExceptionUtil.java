package kd.bos.workflow.exception;

import java.util.Arrays;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Turns failures into the engine's exceptions, and decides what becomes of a failed job.
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The failure as an engine exception that knows the job's process definition.
     */
    public static WFEngineException createContextException(Throwable exception, ExecuteJob job) {
        // An engine exception is kept as it is, so its type and process definition survive;
        // anything else is wrapped with the job id and its message as the two jobHandledError
        // arguments.
        WFEngineException engineException = exception instanceof WFEngineException ? (WFEngineException) exception
                : new WFEngineException(exception, WFErrorCode.jobHandledError(), job.getId(), exception.getMessage());
        // A process definition the exception already names is kept; only a missing one is filled
        // from the job.
        if (engineException.processDefId == null) {
            engineException.processDefId = job.getProcessDefinitionId();
        }
        return engineException;
    }

    /**
     * A failed workflow job is retried by a timer job while it has retries left, and moved to the
     * dead letters on its last one.
     */
    public static AbstractJobEntity handleJobStrategy(CommandContext commandContext, JobEntity job,
            Throwable exception) {
        // Retries of 1 or less mean this run was the last: a job with 3 retries left gets a retry
        // job, one with 1 goes to the dead letters.
        if (job.getRetries() <= 1) {
            return commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
        }
        TimerJobEntity retryJob = new TimerJobEntityImpl();
        // The retry is a new timer job carrying every value of the failed one but the id, and it
        // remembers the failed job as its source.
        copy(job, retryJob);
        retryJob.setSrcJobId(job.getId());
        commandContext.getTimerJobEntityManager().insert(retryJob);
        return retryJob;
    }

    /**
     * A failed event job is retried by a new event job while it has retries left and the failure
     * allows it; otherwise it is moved to the dead letters.
     */
    public static AbstractJobEntity handleEventJobStrategy(CommandContext commandContext, EvtJobEntity job,
            Throwable exception, String errorStrategy) {
        // An EVTIgnoreRetryException, thrown directly or as the direct cause, skips the remaining
        // retries; deeper causes are not looked at.
        if (job.getRetries() <= 1 || exception instanceof EVTIgnoreRetryException
                || exception.getCause() instanceof EVTIgnoreRetryException) {
            return commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, exception);
        }
        EvtJobEntity retryJob = new EvtJobEntityImpl();
        copy(job, retryJob);
        retryJob.setSrcJobId(job.getId());
        commandContext.getEvtJobEntityManager().insert(retryJob);
        return retryJob;
    }

    private static void copy(AbstractJobEntity from, AbstractJobEntity to) {
        // Every property but the id is copied, so the new job gets its own id while keeping the
        // failed job's settings.
        for (String name : from.getDynamicObject().getPropertyNames()) {
            if (!"id".equals(name)) {
                to.getDynamicObject().set(name, from.getDynamicObject().get(name));
            }
        }
        // Reset after the copy, so the new job starts as created with no error, end time or
        // success left over from the failed run.
        to.setState(JobStateEnum.CREATED.getNumber());
        to.setExceptionMessage(null);
        to.setEndTime(null);
        to.setSuccess(false);
    }

    /**
     * A business operation the workflow ran failed: a failure already told as one stays as it is,
     * any other is told with the operation, the entity and the bills it ran on.
     */
    public static WFBizOperationException createBusinessException(String operation, String entityNumber,
            Object[] ids, Object ctx, Exception e) {
        // Returning the same instance keeps any operation result already set on it.
        if (e instanceof WFBizOperationException) {
            return (WFBizOperationException) e;
        }
        // Example: operation "submit", entity "bill" and ids {1, 2} give "submit[bill:[1, 2]] "
        // followed by the cause's message; null ids print as "null".
        return new WFBizOperationException(e, WFErrorCode.businessBizOperationError(),
                String.format("%s[%s:%s] %s", operation, entityNumber, Arrays.toString(ids), e.getMessage()));
    }

    /**
     * A BOTP conversion of a bill calculation failed: the failure with the bills and nodes of the
     * calculation.
     */
    public static WFBillCalcException createBotpCalcExeption(KDBizException e, ExecutionEntity execution,
            BillCalculatorCtx context) {
        // Missing source or target nodes become empty strings, so the seven message arguments keep
        // their places.
        return new WFBillCalcException(e, WFErrorCode.billCalcExcpetion(), "autoBotpConversion",
                execution.getEntityNumber(), execution.getBusinessKey(), context.getTagEntityNumber(),
                context.getSrcFlowElement() == null ? "" : context.getSrcFlowElement().getId(),
                context.getTargetFlowElement() == null ? "" : context.getTargetFlowElement().getId(), e.getMessage());
    }
}
