// Stand-in for the host platform's sign callback event: the client's signing result and the clear
// text it signed.
package kd.bos.form;

import java.util.EventObject;

public class SignCallbackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient ClientMethodResult result;
    private final String clearText;

    public SignCallbackEvent(Object source, ClientMethodResult result, String clearText) {
        super(source);
        this.result = result;
        this.clearText = clearText;
    }

    public ClientMethodResult getResult() {
        return result;
    }

    public String getClearText() {
        return clearText;
    }
}
