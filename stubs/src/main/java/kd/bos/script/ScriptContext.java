// Stand-in for the host platform's script context: the script modules a script needs, loaded from
// class path resources when the script runs.
package kd.bos.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptContext {

    private final List<String> modules = new ArrayList<>();

    public void require(String module) {
        modules.add(module);
    }

    public void require(String[] modules) {
        this.modules.addAll(Arrays.asList(modules));
    }

    List<String> getModules() {
        return modules;
    }
}
