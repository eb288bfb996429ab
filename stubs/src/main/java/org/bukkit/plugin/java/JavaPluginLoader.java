// Stand-in for the Paper API's org.bukkit.plugin.java.JavaPluginLoader: loads, enables and disables plugins and
// finds their event handlers.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredListener;

public final class JavaPluginLoader {

    record Context(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {}

    /** What the JavaPlugin constructor being run on this thread is given. */
    static final ThreadLocal<Context> PENDING = new ThreadLocal<>();

    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    public PluginDescriptionFile getPluginDescription(File jar) throws InvalidDescriptionException {
        try (JarFile jarFile = new JarFile(jar)) {
            var entry = jarFile.getJarEntry("plugin.yml");
            if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            try (InputStream in = jarFile.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        } catch (IOException e) {
            throw new InvalidDescriptionException(e, "Cannot read " + jar);
        }
    }

    /** Loads a plugin jar in a class loader of its own; its data folder is {@code <jar's folder>/<name>/}. */
    public JavaPlugin loadPlugin(File jar) throws InvalidPluginException {
        PluginDescriptionFile description;
        URLClassLoader loader;
        try {
            description = getPluginDescription(jar);
            // Unlike Bukkit's plugin class loaders, this one sees only its own jar and the
            // server's classes, not the classes of other plugins' jars.
            loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        } catch (InvalidDescriptionException | MalformedURLException e) {
            throw new InvalidPluginException("Cannot load " + jar, e);
        }
        return instantiate(new Context(server, description, new File(jar.getParentFile(), description.getName()), jar, loader));
    }

    /** Loads a plugin whose classes and resources are already on the given class loader (no jar). */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) throws InvalidPluginException {
        return instantiate(new Context(server, description, dataFolder, null, classLoader));
    }

    private JavaPlugin instantiate(Context context) throws InvalidPluginException {
        PENDING.set(context);
        try {
            Class<?> main = Class.forName(context.description().getMain(), true, context.classLoader());
            return main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new InvalidPluginException("Cannot create " + context.description().getMain(), e);
        } finally {
            PENDING.remove();
        }
    }

    /**
     * No PluginEnableEvent is called, unlike Bukkit, and a Plugin that is not a JavaPlugin fails
     * the cast and is only logged, where Bukkit throws IllegalArgumentException.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), e);
        }
    }

    /**
     * No PluginDisableEvent is called before disabling, unlike Bukkit.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
    }

    /**
     * The listener's {@code @EventHandler} methods (public or declared, one Event parameter), grouped by event
     * class; each calls its method for events of that class or a subclass.
     */
    public Map<Class<? extends Event>, Set<RegisteredListener>> createRegisteredListeners(Listener listener, Plugin plugin) {
        Map<Class<? extends Event>, Set<RegisteredListener>> result = new HashMap<>();
        Set<Method> methods = new LinkedHashSet<>();
        // A NoClassDefFoundError while listing the methods propagates here, where Bukkit logs it
        // and registers nothing.
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        Set<String> seen = new HashSet<>();
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || !seen.add(method.toGenericString())) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            result.computeIfAbsent(eventClass, k -> new LinkedHashSet<>())
                    .add(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
        return result;
    }
}
