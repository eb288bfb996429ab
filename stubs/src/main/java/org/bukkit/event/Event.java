// Stand-in for the Paper API's org.bukkit.event.Event (only the members the plugin and the server use).
package org.bukkit.event;

public abstract class Event {

    public Event() {
        // This stub stores no async flag, while Bukkit keeps it for isAsynchronous().
        this(false);
    }

    /** An asynchronous event is fired off the main thread (chat, for example). */
    public Event(boolean isAsync) {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
