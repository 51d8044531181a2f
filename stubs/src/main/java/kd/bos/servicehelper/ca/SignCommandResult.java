// Stand-in for the host platform's result of asking the client to sign: the bills that need a
// signature, those that do not, and the result of the request.
package kd.bos.servicehelper.ca;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

public class SignCommandResult {

    private final List<Object> needPkIds;
    private final List<Object> notNeedPkIds;
    private final OperationResult operationResult;

    SignCommandResult(List<Object> needPkIds, List<Object> notNeedPkIds, OperationResult operationResult) {
        this.needPkIds = needPkIds;
        this.notNeedPkIds = notNeedPkIds;
        this.operationResult = operationResult;
    }

    public List<Object> getNeedPkIds() {
        return needPkIds;
    }

    public List<Object> getNotNeedPkIds() {
        return notNeedPkIds;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
