package kd.bos.workflow.engine.runtime;

import java.util.Date;

/**
 * The engine's time.
 */
public interface Clock {

    Date getCurrentTime();
}
