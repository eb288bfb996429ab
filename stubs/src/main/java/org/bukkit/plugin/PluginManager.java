// Stand-in for the Paper API's org.bukkit.plugin.PluginManager (only the members the plugin and the server use).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** The loaded plugin of that name, enabled or not; null if there is none. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** Runs the event's handlers in the caller's thread, LOWEST to MONITOR. */
    void callEvent(Event event);

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
}
