// Stand-in for the host platform's script executor: runs JavaScript with Rhino, one executor per
// thread. begin enters a script context with a fresh scope set up by the initializer, exec
// evaluates a script in the scope, call runs a function of the scope by its dotted name, and end
// leaves the context.
package kd.bos.script;

import java.util.function.Consumer;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class ScriptExecutor {

    private static final ThreadLocal<ScriptExecutor> CURRENT = ThreadLocal.withInitial(ScriptExecutor::new);

    private Consumer<ScriptContext> initializer;
    private Context cx;
    private Scriptable scope;

    private ScriptExecutor() {
    }

    public static ScriptExecutor getOrCreate() {
        return CURRENT.get();
    }

    public void init(Consumer<ScriptContext> initializer) {
        this.initializer = initializer;
    }

    public void begin() {
        cx = Context.enter();
        scope = cx.initStandardObjects();
        if (initializer != null) {
            initializer.accept(new ScriptContext(cx, scope));
        }
    }

    public Object exec(String script) {
        return toJava(cx.evaluateString(scope, script, "script", 1, null));
    }

    /** Calls the function the dotted name reaches from the scope, with its owner as "this". */
    public Object call(String name, Object... args) {
        Scriptable owner = scope;
        Object target = scope;
        for (String part : name.split("\\.")) {
            if (!(target instanceof Scriptable)) {
                throw new IllegalArgumentException("no function " + name);
            }
            owner = (Scriptable) target;
            target = ScriptableObject.getProperty(owner, part);
        }
        if (!(target instanceof Function)) {
            throw new IllegalArgumentException("no function " + name);
        }
        Object[] jsArgs = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < jsArgs.length; i++) {
            jsArgs[i] = Context.javaToJS(args[i], scope);
        }
        return toJava(((Function) target).call(cx, scope, owner, jsArgs));
    }

    public void end() {
        if (cx != null) {
            Context.exit();
            cx = null;
            scope = null;
        }
    }

    private static Object toJava(Object value) {
        if (value instanceof NativeJavaObject) {
            return ((NativeJavaObject) value).unwrap();
        }
        if (value instanceof ConsString) {
            return value.toString();
        }
        if (value instanceof Undefined || value == Scriptable.NOT_FOUND) {
            return null;
        }
        return value;
    }
}
