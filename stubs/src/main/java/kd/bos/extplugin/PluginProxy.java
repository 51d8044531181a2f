// Stand-in for the host platform's proxy of the plugins of an extension point: the plugins are the
// classes named, one per line, in the class path resources "extplugins/<extension point>"; a new
// instance of each is created when the proxy is.
package kd.bos.extplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader()
                    .getResources("extplugins/" + extPointName);
            while (urls.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (!line.trim().isEmpty()) {
                            proxy.plugins.add(type.cast(Class.forName(line.trim()).getDeclaredConstructor().newInstance()));
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plugins of " + extPointName, e);
        }
        return proxy;
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
