package kd.bos.workflow.engine;
import java.util.List;

/**
 * The engine's Management service.
 */
public interface ManagementService {

    /**
     * The process definitions whose batch setting data is to be initialized: while an
     * initialization is ongoing, those that have none yet; otherwise all.
     */
    List<Long> findToBeInitializedProcDefIds(boolean ongoing);

    /**
     * Initializes the batch setting data of the process definition from the graphs of its schemes;
     * the language is that of the messages.
     */
    void initProcessInfoByProcDefId(Long procDefId, String language);
}
