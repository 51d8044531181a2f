package kd.bos.workflow.engine.history;

/**
 * A record of the workflow history.
 */
public interface HistoricData {

    Long getId();
}
