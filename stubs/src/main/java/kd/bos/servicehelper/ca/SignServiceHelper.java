// Stand-in for the host platform's signature helper. A bill's signature verifies when the clear text
// saved with it ("ca_signmessage", see SignService) is the bill's current digest; a bill with no
// saved signature has nothing to verify (null). Asking the client to sign: bills already signed
// with their current digest need no signature; the others are handed to the sign callback.
package kd.bos.servicehelper.ca;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SignServiceHelper {

    private SignServiceHelper() {
    }

    public static VerifySignInfo verifySignById(String entityNumber, Object pkId) {
        DynamicObject saved = QueryServiceHelper.queryOne("ca_signmessage", "cleartext", new QFilter[] {
            new QFilter("entitynumber", "=", entityNumber), new QFilter("pkid", "=", String.valueOf(pkId))});
        if (saved == null) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
        if (bill != null && SignService.digest(bill).equals(saved.getString("cleartext"))) {
            return new VerifySignInfo(true, null);
        }
        return new VerifySignInfo(false, "The bill changed after it was signed.");
    }

    public static Map<Object, VerifySignInfo> verifySignByIds(String entityNumber, List<Object> pkIds) {
        Map<Object, VerifySignInfo> ret = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            VerifySignInfo info = verifySignById(entityNumber, pkId);
            ret.put(pkId, info == null ? new VerifySignInfo(true, null) : info);
        }
        return ret;
    }

    public static SignCommandResult sendClientSignCommand(SignCommandParam param) {
        List<Object> need = new ArrayList<>();
        List<Object> notNeed = new ArrayList<>();
        for (DynamicObject doc : param.getDocs()) {
            VerifySignInfo info = verifySignById(param.getEntityNumber(), doc.getPkValue());
            (info != null && info.isSuccess() ? notNeed : need).add(doc.getPkValue());
        }
        OperationResult result = new OperationResult();
        if (need.isEmpty()) {
            result.setSuccess(true);
        } else {
            result = param.getCallback().sign(result, param.isClearPin());
        }
        return new SignCommandResult(need, notNeed, result);
    }
}
