// Stand-in for the host platform's script executor: runs JavaScript with Rhino. begin() opens a scope
// with the required modules loaded, exec() runs a script in it, call() calls a function of it by its
// path (e.g. "plugin.handleEvent") with Java arguments, end() closes it.
package kd.bos.script;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ScriptExecutor {

    private static final ThreadLocal<ScriptExecutor> CURRENT = ThreadLocal.withInitial(ScriptExecutor::new);

    private final ScriptContext scriptContext = new ScriptContext();
    private Context cx;
    private ScriptableObject scope;

    public static ScriptExecutor getOrCreate() {
        return CURRENT.get();
    }

    public void init(Consumer<ScriptContext> initializer) {
        initializer.accept(scriptContext);
    }

    public void begin() {
        cx = Context.enter();
        scope = cx.initStandardObjects();
        for (String module : scriptContext.getModules()) {
            exec(load(module));
        }
    }

    private static String load(String module) {
        String path = module.startsWith("/") ? module.substring(1) : module;
        try (InputStream in = ScriptExecutor.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no script module " + module);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read script module " + module, e);
        }
    }

    public Object exec(String script) {
        return unwrap(cx.evaluateString(scope, script, "script", 1, null));
    }

    public Object call(String functionPath, Object... args) {
        String[] names = functionPath.split("\\.");
        Scriptable owner = scope;
        for (int i = 0; i < names.length - 1; i++) {
            owner = (Scriptable) owner.get(names[i], owner);
        }
        Function function = (Function) owner.get(names[names.length - 1], owner);
        Object[] jsArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            jsArgs[i] = Context.javaToJS(args[i], scope);
        }
        return unwrap(function.call(cx, scope, owner, jsArgs));
    }

    private static Object unwrap(Object value) {
        if (value instanceof NativeJavaObject) {
            return ((NativeJavaObject) value).unwrap();
        }
        return value instanceof Undefined ? null : value;
    }

    public void end() {
        if (cx != null) {
            Context.exit();
            cx = null;
            scope = null;
        }
    }
}
