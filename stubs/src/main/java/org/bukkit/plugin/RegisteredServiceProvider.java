// Stand-in for the Paper API's org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {

    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * This stub drops the service argument, unlike Bukkit, which keeps it for getService.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    /** Higher priority first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.priority.compareTo(priority);
    }
}
