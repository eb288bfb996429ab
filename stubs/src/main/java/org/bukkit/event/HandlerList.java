// Stand-in for the Paper API's org.bukkit.event.HandlerList: the registered handlers of one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * Adds the listener even when it is already registered, so it would run twice; Bukkit's
     * HandlerList throws IllegalStateException for a duplicate.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        baked = null;
    }

    public void registerAll(Collection<RegisteredListener> all) {
        all.forEach(this::register);
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin().equals(plugin))) baked = null;
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(l -> l.getListener().equals(listener))) baked = null;
    }

    /** In priority order, LOWEST first; among equal priorities in registration order. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result = baked;
        if (result == null) {
            synchronized (this) {
                List<RegisteredListener> sorted = new ArrayList<>(listeners);
                sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
                baked = result = sorted.toArray(new RegisteredListener[0]);
            }
        }
        return result;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            ALL.forEach(h -> h.unregister(plugin));
        }
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL) {
            ALL.forEach(h -> h.unregister(listener));
        }
    }
}
