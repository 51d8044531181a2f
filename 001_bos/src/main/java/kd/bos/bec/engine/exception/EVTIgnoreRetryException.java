/*
 * Engine exception that EvtJobUtil.handleFailedJob recognises and answers by setting the failed
 * job's retries to one.
 */
package kd.bos.bec.engine.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.workflow.exception.WFEngineException;

public class EVTIgnoreRetryException extends WFEngineException {
	private static final long serialVersionUID = 3984470983690946524L;

	public EVTIgnoreRetryException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

}
