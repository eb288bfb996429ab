// Stand-in for NeoForge's net.neoforged.bus.EventBus: listeners run in the order they were added, each for the
// events its parameter type takes.
package net.neoforged.bus;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {

    private record Listener(Consumer<Event> consumer, Set<Class<?>> refused) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener((Consumer<Event>) listener, ConcurrentHashMap.newKeySet()));
    }

    /**
     * NeoForge reads a listener's event type from its lambda class; here a listener for another type shows itself
     * by the ClassCastException of its argument cast, thrown before its body runs (its top frame is this method),
     * and is skipped for that event class from then on.
     */
    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (listener.refused().contains(event.getClass())) continue;
            try {
                listener.consumer().accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())) throw e;
                listener.refused().add(event.getClass());
            }
        }
        return event;
    }
}
