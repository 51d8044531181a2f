package kd.bos.workflow.engine.idempotent;

/**
 * The record of one idempotent run (entity "wf_idempotent"): its state ("successed" or "failed")
 * and, after a success, its result as JSON text.
 */
public class IdempotentInfo {

    private final String xid;
    private final String state;
    private final String result;

    /**
     * Nothing is checked; the result is read whatever the state.
     */
    public IdempotentInfo(String xid, String state, String result) {
        this.xid = xid;
        this.state = state;
        this.result = result;
    }

    public String getXid() {
        return xid;
    }

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }
}
