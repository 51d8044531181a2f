package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One log of the process run of a bill (entity "wf_runtimeparselog"): how the participants of a
 * node were found, as the run-time log wrote it.
 */
public interface RuntimeParseLogEntity extends Entity {

    /**
     * The node the log is of.
     */
    ILocaleString getActivityName();

    /**
     * The lines of the log.
     */
    String getContent();

    /**
     * When the log was written.
     */
    Date getCreateDate();
}
