// Stand-in for the Paper API's org.bukkit.plugin.SimplePluginManager: the PluginManager a server uses. It loads
// the plugin jars of a folder in dependency order, enables and disables them and dispatches events.
package org.bukkit.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPluginLoader;

public class SimplePluginManager implements PluginManager {

    private final Server server;
    private final JavaPluginLoader loader;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    public SimplePluginManager(Server server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    public JavaPluginLoader getLoader() {
        return loader;
    }

    /**
     * Loads every jar in the folder whose plugin.yml can be read, a plugin after those it depends on (depend,
     * softdepend, and those naming it in loadbefore); returns them in load order. A plugin missing a hard
     * dependency is skipped.
     */
    public Plugin[] loadPlugins(File directory) {
        Map<String, File> jars = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) return new Plugin[0];
        Arrays.sort(files);
        for (File jar : files) {
            try {
                PluginDescriptionFile description = loader.getPluginDescription(jar);
                // A second jar with the same plugin name silently replaces the first here, where
                // Bukkit logs an ambiguous-name error.
                jars.put(description.getName(), jar);
                descriptions.put(description.getName(), description);
            } catch (InvalidDescriptionException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        List<Plugin> result = new ArrayList<>();
        while (!descriptions.isEmpty()) {
            String next = null;
            for (PluginDescriptionFile d : descriptions.values()) {
                if (waitsFor(d, descriptions)) continue;
                next = d.getName();
                break;
            }
            if (next == null) next = descriptions.keySet().iterator().next(); // a cycle: load in name order
            PluginDescriptionFile description = descriptions.remove(next);
            List<String> missing = description.getDepend().stream().filter(dep -> !plugins.containsKey(dep.toLowerCase(Locale.ROOT))).toList();
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + jars.get(next) + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                result.add(loadPlugin(loader.loadPlugin(jars.get(next))));
            } catch (InvalidPluginException e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jars.get(next) + "'", e);
            }
        }
        return result.toArray(new Plugin[0]);
    }

    private static boolean waitsFor(PluginDescriptionFile d, Map<String, PluginDescriptionFile> pending) {
        for (String dep : d.getDepend()) if (pending.containsKey(dep)) return true;
        for (String dep : d.getSoftDepend()) if (pending.containsKey(dep)) return true;
        for (PluginDescriptionFile other : pending.values()) if (other.getLoadBefore().contains(d.getName())) return true;
        return false;
    }

    /** Adds a plugin made by the loader (also one loaded without a jar) and calls its onLoad. */
    public Plugin loadPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        // A duplicate permission name is skipped silently here, unlike Bukkit's addPermission,
        // which throws IllegalArgumentException.
        for (Permission permission : plugin.getDescription().getPermissions()) permissions.putIfAbsent(permission.getName(), permission);
        server.getLogger().info("[" + plugin.getName() + "] Loading " + plugin.getDescription().getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error initializing plugin " + plugin.getDescription().getFullName(), e);
        }
        return plugin;
    }

    /** A permission a plugin.yml declares, or null. */
    public Permission getPermission(String name) {
        // The name is looked up as given, where Bukkit lowercases it first.
        return permissions.get(name);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_').toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        // No plugin.yml commands are registered here, unlike Bukkit's enablePlugin, which adds
        // them to the command map before enabling.
        loader.enablePlugin(plugin);
    }

    /** Disables the plugin and drops its tasks, services and event handlers. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        loader.disablePlugin(plugin);
        if (server.getScheduler() != null) server.getScheduler().cancelTasks(plugin);
        if (server.getServicesManager() != null) server.getServicesManager().unregisterAll(plugin);
        // Unlike Bukkit, the steps are not each guarded by their own catch, and the plugin's
        // messaging channels are not unregistered.
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, nothing checks that an asynchronous event is called off the main thread
        // or a synchronous one on it, and synchronous calls do not lock the manager.
        for (var registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (EventException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), e);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub throws IllegalStateException where Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Map.Entry<Class<? extends Event>, Set<RegisteredListener>> entry : loader.createRegisteredListeners(listener, plugin).entrySet()) {
            handlerListOf(entry.getKey()).registerAll(entry.getValue());
        }
    }

    /** The HandlerList of the class (or nearest superclass) that declares a static getHandlerList(). */
    private static HandlerList handlerListOf(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                var method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot get the HandlerList of " + type.getName(), e);
            }
        }
        // Bukkit throws IllegalPluginAccessException here.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }
}
