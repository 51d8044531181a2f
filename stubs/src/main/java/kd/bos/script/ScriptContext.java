// Stand-in for the host platform's script context: what a script run starts with. A required
// module is a class path resource listing, one per line, the script resources it loads; a module
// that is not on the class path loads nothing.
package kd.bos.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ScriptContext {

    private final Context cx;
    private final Scriptable scope;

    ScriptContext(Context cx, Scriptable scope) {
        this.cx = cx;
        this.scope = scope;
    }

    public void require(String module) {
        require(new String[] { module });
    }

    public void require(String[] modules) {
        for (String module : modules) {
            String text = read(module);
            if (text == null) {
                continue;
            }
            for (String line : text.split("\\R")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String script = read(line);
                if (script != null) {
                    cx.evaluateString(scope, script, line, 1, null);
                }
            }
        }
    }

    private static String read(String resource) {
        String path = resource.startsWith("/") ? resource.substring(1) : resource;
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }
}
