package com.miveria.gui;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages per-player active filters. Filter state persists until it is
 * cleared or the player disconnects.
 */
public class FilterManager implements Listener {

    /**
     * Concurrent map because filters may be read from async tasks as well as the main thread.
     */
    private final ConcurrentHashMap<UUID, FilterState> filters = new ConcurrentHashMap<>();

    public FilterState getFilter(UUID playerId) {
        // Returns the stored instance, so callers change the player's live filter state directly.
        return filters.computeIfAbsent(playerId, k -> new FilterState());
    }

    public void clearFilter(UUID playerId) {
        filters.remove(playerId);
    }

    /**
     * Drops the state on quit so filters do not carry over to the next session and the map does
     * not grow without bound.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        filters.remove(event.getPlayer().getUniqueId());
    }
}
