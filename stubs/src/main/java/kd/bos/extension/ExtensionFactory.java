// Stand-in for the host platform's extension factory: the extensions of an interface are named in
// the class path resources "extensions/<interface name>.properties" (name = implementation class);
// an extension is created once per name.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, ExtensionFactory::new);
    }

    /** The extension of the name; fails when no resource names it. */
    public T getExtension(String name) {
        return extensions.computeIfAbsent(name, this::create);
    }

    private T create(String name) {
        String className = implementations().getProperty(name);
        if (className == null) {
            throw new IllegalArgumentException("no extension " + name + " of " + type.getName());
        }
        try {
            return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension " + className, e);
        }
    }

    private Properties implementations() {
        Properties props = new Properties();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader()
                    .getResources("extensions/" + type.getName() + ".properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    props.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read extensions of " + type.getName(), e);
        }
        return props;
    }
}
