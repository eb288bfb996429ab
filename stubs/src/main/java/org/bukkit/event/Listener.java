// Stand-in for the Paper API's org.bukkit.event.Listener (a marker).
package org.bukkit.event;

public interface Listener {
}
