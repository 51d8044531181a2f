// Stand-in for the host platform's sign operation callback: asks the client of the view to sign,
// and tells the plugin when it has signed (the caller fires that with SignCallbackEvent).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback.SignClientType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class SignOperateCallback {

    private final IFormView view;
    private final Object plugin;
    private final SignClientType clientType;
    private final String callBackKey;
    private OperateOption option;

    public SignOperateCallback(IFormView view, Object plugin, Object signData, SignClientType clientType,
            String callBackKey) {
        this.view = view;
        this.plugin = plugin;
        this.clientType = clientType;
        this.callBackKey = callBackKey;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Stand-in internals: the options of the save the signing triggers. */
    public OperateOption getOption() {
        return option;
    }

    /** Stand-in internals: the plugin told when the client has signed. */
    public Object getPlugin() {
        return plugin;
    }

    /**
     * Queues the signing on the client (action "sign": callback key, client type, whether a PIN is
     * asked) and returns the result as sent: successful.
     */
    public OperationResult sign(OperationResult result, boolean clearPin) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("sign", new Object[] {callBackKey, clientType, clearPin});
        result.setSuccess(true);
        return result;
    }
}
