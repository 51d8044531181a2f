// Stand-in for the host platform's plugin registration of a form: the plugin's class name.
package kd.bos.entity.plugin;

public class Plugin {

    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
