// Stand-in for the Paper API's org.bukkit.event.EventException: a handler threw.
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
