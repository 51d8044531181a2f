/*
 * Signals that add-sign node information could not be obtained, reusing the null-participant
 * exception's constructor while setting its own type and solution text.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class WFAddSignNoElementException extends WFNullParticipantException {

    private static final long serialVersionUID = -260193862604241093L;

    public WFAddSignNoElementException(Throwable e, ErrorCode errorCode, Object... params) {
        super(e, errorCode, params);
        this.type = "addSignNoEelement";
        this.solution = ResManager.loadKDString("未获取到加签节点信息，请稍后重试。", "WFAddSignNoElementException_1", "bos-wf-engine");
    }

    /**
     * Always returns true, marking this failure as one worth retrying.
     */
    @Override
    public boolean needsRetry() {
        return true;
    }

}
