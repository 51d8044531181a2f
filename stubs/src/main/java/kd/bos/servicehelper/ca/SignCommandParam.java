// Stand-in for the host platform's parameter of a signing on the client: the entity, its bills, the
// callback of the signing, whether a PIN is asked and whether the bills are saved first.
package kd.bos.servicehelper.ca;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.operate.SignOperateCallback;

public class SignCommandParam {

    private final String entityNumber;
    private final DynamicObjectCollection docs;
    private final SignOperateCallback callback;
    private final boolean clearPin;

    public SignCommandParam(String entityNumber, DynamicObjectCollection docs, SignOperateCallback callback,
            boolean clearPin, boolean saveFirst) {
        this.entityNumber = entityNumber;
        this.docs = docs;
        this.callback = callback;
        this.clearPin = clearPin;
    }

    /** Stand-in internals. */
    String getEntityNumber() {
        return entityNumber;
    }

    /** Stand-in internals. */
    DynamicObjectCollection getDocs() {
        return docs;
    }

    /** Stand-in internals. */
    SignOperateCallback getCallback() {
        return callback;
    }

    /** Stand-in internals. */
    boolean isClearPin() {
        return clearPin;
    }
}
