// Stand-in for the host platform's form plugin base: the handler of the closed callback, which
// plugins override.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin {

    public void closedCallBack(ClosedCallBackEvent e) {
        // plugins handle the forms they showed
    }
}
