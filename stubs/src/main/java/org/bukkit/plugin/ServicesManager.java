// Stand-in for the Paper API's org.bukkit.plugin.ServicesManager (only the members the plugin and the server use).
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The registration of highest priority for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    void unregisterAll(Plugin plugin);
}
