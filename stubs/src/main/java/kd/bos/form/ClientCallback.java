// Stand-in for the host platform's client callback: the kinds of client a signing goes to.
package kd.bos.form;

public class ClientCallback {

    public enum SignClientType {
        Secondry
    }
}
