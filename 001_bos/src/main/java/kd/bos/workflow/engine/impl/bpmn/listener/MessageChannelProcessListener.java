// Plain stand-in: the message channels (Yunzhijia, mail, ...) that follow a process instance's
// state are not part of this build, so there is no channel to tell.
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Tells the message channels that the state of a process instance changed; the event name of
 * the instance says how ("terminate", ...).
 */
public class MessageChannelProcessListener {

    /**
     * Takes only the process instance. The kind of change travels in the instance's event name,
     * not in a separate argument.
     */
    public void notify(ExecutionEntity processInstance) {
    }
}
