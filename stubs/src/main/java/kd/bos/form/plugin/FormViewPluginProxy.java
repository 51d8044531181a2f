// Stand-in for the host platform's plugin proxy of a form view: the view's plugins, and custom
// events fired to all of them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CustomEventArgs;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugins;

    /** Stand-in internals: the proxy of a view's (live) plugin list. */
    public FormViewPluginProxy(List<IFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    /** The view's plugin of the class name, or null. */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    public void fireCustomEvent(CustomEventArgs e) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.customEvent(e);
        }
    }
}
